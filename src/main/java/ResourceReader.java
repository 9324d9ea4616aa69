import java.io.InputStream;

/**
 * 资源读取器类，用于从资源文件中读取各种类型的数据
 * 包含读取页面、记录和页面范围的方法
 *
 */
public final class ResourceReader {

	/**
	 * 读取多个页面的数据
	 * @param resourceName 资源文件名称
	 * @param offset 资源文件中的偏移量
	 * @param count 要读取的页面数量
	 * @return 包含多个页面数据的二维字节数组
	 */
	public final byte[][] readPages(String resourceName, int offset, int count) {
		int startOffset;
		byte[][] pages = new byte[count][];
		InputStream inputStream = GameCanvas.getResource(getClass(), resourceName);

		int pageCount;
		int index;
		try {
			// 计算起始偏移量
			inputStream.skip(offset * 2);
			// The resource opens with a table of 2-byte big-endian values; value n sits at byte
			// 2n.
			startOffset = (inputStream.read() << 8) + inputStream.read();

			// 计算结束偏移量
			// Each value counts from the byte just after it. For offset 3, the start value at
			// bytes 6-7 puts the data at 8 + startOffset, and the end value at bytes 8-9 ends it
			// before 10 + endOffset.
			int endOffset = (inputStream.read() << 8) + inputStream.read();

			// 跳过剩余数据
			inputStream.skip(startOffset - 2);

			// 读取页面数据
			byte[] rawData = new byte[(endOffset - startOffset) + 2];
			inputStream.read(rawData);
			inputStream.close();

			// From here offset is the parse cursor and pageCount is the output slot.
			offset = 0;
			pageCount = 0;

			// 解析页面数据，以换行符为分隔
			while (pageCount < pages.length) {
				index = offset;
				while (index < rawData.length) {
					// A 0xFF byte ends parsing at once; pages not yet filled stay null.
					if (rawData[index] == -1) {
						// 达到文件末尾，结束解析
						return pages;
					}
					if (rawData[index] == 10) {
						// 找到换行符，提取页面数据
						pages[pageCount] = new byte[((index - offset) - 1)];
						// A page drops the newline and the byte before it, so 'a','b',X,10 yields
						// 'a','b'. A newline right at the cursor gives a negative size; that
						// exception is caught and the pages filled so far are returned.
						System.arraycopy(rawData, offset, pages[pageCount], 0, pages[pageCount].length);
						offset = index + 1;
						break;
					}
					index++;
				}
				// With no newline before the end of rawData, this slot and all later ones stay
				// null.
				pageCount++;
			}
		} catch (Exception e) {
			// Failures are only printed; the caller still gets the partly filled array.
			e.printStackTrace();
		}

		return pages;
	}

	/**
	 * 读取单个记录的数据
	 * @param resourceName 资源文件名称
	 * @param offset 资源文件中的偏移量
	 * @return 读取到的字节数组
	 */
	public final byte[] readRecord(String resourceName, int offset) {
		// Stays null if reading fails before the buffer is allocated.
		byte[] recordData = null;
		InputStream inputStream = GameCanvas.getResource(getClass(), resourceName);

		try {
			// 计算起始偏移量
			inputStream.skip(offset * 2);
			int startOffset = (inputStream.read() << 8) + inputStream.read();

			// 计算结束偏移量
			int endOffset = (inputStream.read() << 8) + inputStream.read();

			// 跳过多余数据
			inputStream.skip(startOffset - 2);

			// 读取记录数据
			recordData = new byte[(endOffset - startOffset) + 2];
			// Same header layout as readPages; the record is endOffset - startOffset + 2 bytes.
			inputStream.read(recordData);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recordData;
	}

	/**
	 * 读取指定页面范围的数据
	 * @param resourceName 资源文件名称
	 * @param startPage 起始页面编号
	 * @param endPage 结束页面编号
	 * @param pageCount 要读取的页面数量
	 * @return 包含多个页面数据的二维字节数组
	 */
	public final byte[][] readPageRange(String resourceName, int startPage, int endPage, int pageCount) {
		int pageSize;
		int startOffset;
		byte[][] pages = new byte[pageCount][];
		InputStream inputStream = GameCanvas.getResource(getClass(), resourceName);

		try {
			// 计算起始页面偏移量
			inputStream.skip(startPage * 2);
			startOffset = (inputStream.read() << 8) + inputStream.read();

			// 计算页面范围跨度
			pageSize = (endPage - startPage) * 2;
			// Moves from the start value to the value for endPage + 1. For startPage 2 and endPage
			// 5, bytes 4-5 are read, then bytes 12-13.
			inputStream.skip(pageSize);

			// 计算结束页面偏移量
			int endOffset = (inputStream.read() << 8) + inputStream.read();

			// 跳过多余数据
			inputStream.skip((startOffset - 2) - pageSize);

			// 读取页面范围数据
			byte[] rawData = new byte[((endOffset - startOffset) + 2) + pageSize];
			// One read spans from the first byte of startPage through the last byte of endPage.
			inputStream.read(rawData);
			inputStream.close();

			// pageSize and startOffset are reused from here as the parse cursor and the output
			// slot.
			pageSize = 0;
			startOffset = 0;

			// 解析页面数据，以换行符为分隔
			while (startOffset < pages.length) {
				int index = pageSize;
				while (index < rawData.length) {
					if (rawData[index] == -1) {
						// 达到文件末尾，结束解析
						return pages;
					}
					if (rawData[index] == 10) {
						// 找到换行符，提取页面数据
						pages[startOffset] = new byte[((index - pageSize) - 1)];
						System.arraycopy(rawData, pageSize, pages[startOffset], 0, pages[startOffset].length);
						pageSize = index + 1;
						break;
					}
					index++;
				}
				startOffset++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pages;
	}
}
