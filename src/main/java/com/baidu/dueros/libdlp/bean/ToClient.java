/*
 * Holds a directive's header and payload. getHeader exposes the header, and toString prints both,
 * with missing fields shown as "null".
 */
package com.baidu.dueros.libdlp.bean;

/** A directive for the client: its header and payload. */
public class ToClient {
    public static class Header {
        private String namespace;
        private String name;
        private String messageId;

        @Override
        public String toString() {
            return "Header{namespace='" + namespace + "', name='" + name + "', messageId='" + messageId + "'}";
        }
    }

    private Header header;
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    @Override
    public String toString() {
        // The payload is printed by its own toString.
        return "ToClient{header=" + header + ", payload=" + payload + "}";
    }
}
