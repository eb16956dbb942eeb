package net.zalvovan.crash.impl;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Breadcrumbs in the flatbuffers format the native crash handler reads: a table of content
 * (string), now (long) and type (int) under the file identifier "BCRB".
 */
class FlatbuffersUtils {
    private static final String BREADCRUMB_IDENTIFIER = "BCRB";

    enum Type {
        BREADCRUMB
    }

    static byte[] createBreadcrumb(String text, long now, int type) {
        FlatBufferBuilder builder = new FlatBufferBuilder(128);
        // Strings have to be built before startTable; flatbuffers can't create them inside an open
        // table.
        int content = builder.createString(text == null ? "" : text);
        builder.startTable(3);
        // Slots 0 content, 1 now, 2 type must match the reader; a value equal to its default 0 is
        // left out and reads back as 0.
        builder.addLong(1, now, 0L);
        builder.addOffset(0, content, 0);
        builder.addInt(2, type, 0);
        int breadcrumb = builder.endTable();
        builder.finish(breadcrumb, BREADCRUMB_IDENTIFIER);
        return builder.sizedByteArray();
    }

    static boolean isValid(Type type, byte[] data) {
        // Fewer than 8 bytes can't hold the 4-byte root offset and the 4-byte identifier.
        if (data == null || data.length < 8) {
            return false;
        }
        return Identifier.has(ByteBuffer.wrap(data), BREADCRUMB_IDENTIFIER);
    }

    /**
     * A subclass only to reach Table's protected static __has_identifier.
     */
    private static class Identifier extends Table {
        static boolean has(ByteBuffer buffer, String identifier) {
            return __has_identifier(buffer, identifier);
        }
    }
}
