/*
 * Reads images from one resource whose first byte selects a format and whose remaining bytes are a
 * run of entries, each a little-endian 16-bit length, a 16-bit id and length - 2 data bytes.
 * readEntry finds an entry by id, scanning the resource stream on every call until cacheData has
 * loaded the whole resource into memory; after that it scans the cached bytes. loadImage wraps the
 * entry's bytes between a fixed 16-byte header and a 12-byte trailer and decodes the result with
 * Image.createImage. The constructor opens the resource only to read the format byte.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 图片存档类，用于管理和加载存档中的图片
 * 存档条目为去掉文件头尾的PNG数据，加载时重新拼装成完整PNG
 *
 */
public final class ImageArchive {
    /**
     * 资源文件路径，存储图片存档的路径
     */
    private String resourcePath;

    /**
     * 图片格式标识，为1时条目数据前有2个额外字节需要跳过
     */
    private byte format;

    /**
     * PNG文件签名及IHDR块头，用于拼装完整的PNG数据
     */
    private static final byte[] pngHeader;

    /**
     * PNG文件尾数据（IEND块），用于标识PNG文件的结束位置
     */
    private static final byte[] pngTrailer;

    /**
     * 缓存的存档数据，用于缓存读取的存档内容
     */
    private byte[] cachedData = null;

    static {
        // 初始化PNG文件头
        byte[] header = new byte[16];
        header[0] = -119;
        header[1] = 80;
        header[2] = 78;
        header[3] = 71;
        header[4] = 13;
        header[5] = 10;
        header[6] = 26;
        header[7] = 10;
        header[11] = 13;
        header[12] = 73;
        header[13] = 72;
        header[14] = 68;
        header[15] = 82;
        pngHeader = header;

        // 初始化PNG文件尾
        byte[] trailer = new byte[12];
        trailer[4] = 73;
        trailer[5] = 69;
        trailer[6] = 78;
        trailer[7] = 68;
        trailer[8] = -82;
        trailer[9] = 66;
        trailer[10] = 96;
        trailer[11] = -126;
        pngTrailer = trailer;
    }

    /**
     * 构造函数，初始化图片存档
     * @param resourcePath 存档资源文件路径
     * @throws Exception 可能抛出的异常
     */
    public ImageArchive(String resourcePath) throws Exception {
        this.resourcePath = resourcePath;

        // 读取存档第一个字节，标识图片格式
        DataInputStream in = new DataInputStream(GameCanvas.getResource(getClass(), this.resourcePath));
        // Only the format byte is read here; readEntry skips this byte on both of its paths, via
        // skip(1) or by starting at offset 1.
        this.format = in.readByte();
        in.close();
    }

    /**
     * 读取存档中的指定图片数据
     * 已缓存时从缓存中查找，否则直接从资源流中查找
     * @param imageId 图片ID
     * @return 图片的字节数组数据，找不到时返回null
     * @throws Exception 可能抛出的异常
     */
    public final byte[] readEntry(int imageId) throws Exception {
        int offset = 0;

        // 未缓存时，直接从资源流中顺序查找
        if (this.cachedData == null) {
            DataInputStream in = new DataInputStream(GameCanvas.getResource(getClass(), this.resourcePath));
            in.skip(1);

            byte[] buffer = new byte[2];
            in.read(buffer, 0, buffer.length);
            // Little-endian 16-bit value: buffer[1] is the high byte and buffer[0] is masked to
            // unsigned, so bytes {10, 0} give 10. The length counts the 2 id bytes plus the data.
            short length = (short)((buffer[1] << 8) | (buffer[0] & 255));

            in.readFully(buffer, 0, buffer.length);
            short entryId = (short)((buffer[1] << 8) | (buffer[0] & 255));

            // 查找指定图片ID的数据
            while (entryId != imageId) {
                // length - 2 skips the data of a non-matching entry, leaving the stream at the
                // next length field; reading fewer than 2 bytes there means the resource ended
                // without a match, so null is returned.
                in.skipBytes(length - 2);
                if (in.read(buffer, 0, buffer.length) < 2) {
                    in.close();
                    return null;
                }
                length = (short)((buffer[1] << 8) | (buffer[0] & 255));
                in.readFully(buffer, 0, buffer.length);
                entryId = (short)((buffer[1] << 8) | (buffer[0] & 255));
            }

            // 读取图片数据
            short dataLength = (short)(length - 2);
            // The data length excludes the id: a length of 10 yields 8 bytes.
            byte[] data = new byte[dataLength];
            in.readFully(data, 0, dataLength);
            in.close();
            return data;
        }

        // 从缓存的存档数据中查找指定图片ID的数据
        offset++;
        // Same layout as the stream path: skip the format byte, then the length is at offset, the
        // id at offset + 2 and the data from offset + 4.
        short length = (short)((this.cachedData[offset + 1] << 8) | (this.cachedData[offset] & 255));
        short entryId = (short)((this.cachedData[offset + 3] << 8) | (this.cachedData[offset + 2] & 255));

        while (entryId != imageId) {
            // Advance past the 2 length bytes plus length bytes of id and data: an entry at offset
            // 1 with length 10 puts the next one at 13.
            offset += 2 + length;
            if (offset >= this.cachedData.length) {
                return null;
            }
            length = (short)((this.cachedData[offset + 1] << 8) | (this.cachedData[offset] & 255));
            entryId = (short)((this.cachedData[offset + 3] << 8) | (this.cachedData[offset + 2] & 255));
        }

        // 提取图片数据
        short dataLength = (short)(length - 2);
        byte[] data = new byte[dataLength];
        System.arraycopy(this.cachedData, offset + 3 + 1, data, 0, dataLength);
        return data;
    }

    /**
     * 加载指定ID的图片
     * @param imageId 图片ID
     * @return 图片对象
     * @throws Exception 可能抛出的异常
     */
    public final Image loadImage(int imageId) throws Exception {
        byte[] data = readEntry(imageId);
        int offset = 0;
        int length = 0;

        if (data == null) {
            return null;
        }

        // 根据图片格式设置偏移和长度
        if (this.format == 1) {
            // 跳过条目开头的2个字节
            offset = 2;
            // Format 1 drops the first 2 entry bytes, so a 100-byte entry yields 98 payload bytes
            // and a 126-byte image; other formats use all 100 bytes for a 128-byte image.
            length = data.length + 26;
        } else {
            // 条目数据整体使用
            length = data.length + 28;
        }

        byte pngData[] = new byte[length];

        // 构建完整的PNG文件数据
        System.arraycopy(pngHeader, 0, pngData, 0, 16);
        // The payload always occupies length - 28 bytes, from index 16 up to the trailer.
        System.arraycopy(data, offset, pngData, 16, length - 28);
        System.arraycopy(pngTrailer, 0, pngData, length - 12, 12);

        // 从构建的PNG数据创建图片对象
        return Image.createImage(pngData, 0, pngData.length);
    }

    /**
     * 将整个存档缓存到内存
     * @throws Exception 可能抛出的异常
     */
    public final void cacheData() throws Exception {
        // 如果已经缓存，则直接返回
        if (this.cachedData != null) {
            // Only the first call reads the resource; after that readEntry uses the in-memory
            // copy.
            return;
        }

        // 读取整个存档文件
        DataInputStream in = new DataInputStream(GameCanvas.getResource(getClass(), this.resourcePath));
        Vector vector = new Vector();
        int chunkSize;

        // 分块读取存档数据
        do {
            byte[] buffer = new byte[1024];
            // A short read is topped up until the buffer is full or the resource ends, so a chunk
            // shorter than 1024 bytes is the last.
            chunkSize = in.read(buffer);
            for (int n; chunkSize > 0 && chunkSize < 1024 && (n = in.read(buffer, chunkSize, 1024 - chunkSize)) > 0; ) {
                chunkSize += n;
            }
            vector.addElement(buffer);
        } while (chunkSize == 1024);

        // 计算总数据大小
        int totalSize = (vector.size() - 1) * 1024;
        // Each full chunk counts 1024 and the last adds chunkSize, so 2500 bytes give 2 * 1024 +
        // 452. For exactly 2048 bytes the third read returns -1, so that final empty buffer adds
        // nothing.
        if (chunkSize != -1) {
            totalSize += chunkSize;
        }

        // 合并所有数据块到一个字节数组
        this.cachedData = new byte[totalSize];
        int offset = 0;

        // 复制除最后一块外的所有数据
        for (int i = 0; i < vector.size() - 1; i++) {
            byte[] chunk = (byte[]) vector.elementAt(i);
            System.arraycopy(chunk, 0, this.cachedData, offset, 1024);
            offset += 1024;
        }

        // 复制最后一块数据
        if (chunkSize != -1) {
            byte[] lastChunk = (byte[]) vector.lastElement();
            System.arraycopy(lastChunk, 0, this.cachedData, offset, chunkSize);
        }

        // 清理资源
        in.close();
        vector.removeAllElements();
        System.gc();
    }
}
