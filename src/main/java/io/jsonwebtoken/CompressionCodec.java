package io.jsonwebtoken;

/**
 * The compression codec interface used to compress and decompress JWTs.
 */
public interface CompressionCodec {
    /**
     * Returns the compression algorithm name.
     *
     * @return the compression algorithm name.
     */
    String getAlgorithmName();

    /**
     * Compresses the specified byte array and returns a new byte array.
     *
     * @param payload the byte array to compress.
     * @return the compressed byte array representation of the original array.
     */
    byte[] compress(byte[] payload);

    /**
     * Decompresses the specified byte array and returns a new byte array.
     *
     * @param compressed the previously compressed byte array
     * @return the decompressed bytes.
     */
    byte[] decompress(byte[] compressed);
}
