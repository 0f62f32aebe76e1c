/*
 * A protobuf-lite message with no declared fields that keeps every encoded field it parses as raw
 * bytes, tags included. It writes those bytes back unchanged. Parsing copies each field into a
 * byte buffer. The builder concatenates the bytes of each message merged into it, and build wraps
 * the result in a new message. Because nothing is decoded, the serialized size is just the byte
 * count.
 */
package ocr.proto;

import java.io.IOException;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * The element message of ItemListMessage. Its fields are not known here, so every field it is
 * given is kept as it came and written back unchanged.
 */
public final class ItemMessage extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    /**
     * An empty-byte instance, returned as the default by both the message and its builder.
     */
    private static final ItemMessage defaultInstance = new ItemMessage(ByteString.EMPTY);

    /**
     * Encoded fields exactly as read, each with its tag, in input order.
     */
    private final ByteString unknownFields;

    private ItemMessage(ByteString unknownFields) {
        this.unknownFields = unknownFields;
    }

    public static Parser<ItemMessage> PARSER =
        new AbstractParser<ItemMessage>() {
            @Override
            public ItemMessage parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                ByteString.Output fields = ByteString.newOutput();
                // The stream buffers its writes, so the flush below is needed before the collected
                // bytes are read out.
                CodedOutputStream fieldsOutput = CodedOutputStream.newInstance(fields, 1);
                try {
                    int tag;
                    // readTag returns 0 at end of input. skipField copies the field, tag included,
                    // into fieldsOutput and returns false on an end-group tag, which also stops
                    // the loop.
                    while ((tag = input.readTag()) != 0 && input.skipField(tag, fieldsOutput)) {
                    }
                    fieldsOutput.flush();
                } catch (InvalidProtocolBufferException e) {
                    // Caught first so a protobuf error passes through with its own type instead of
                    // being wrapped by the IOException branch.
                    throw e;
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage());
                }
                return new ItemMessage(fields.toByteString());
            }
        };

    @Override
    public Parser<ItemMessage> getParserForType() {
        return PARSER;
    }

    public ItemMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Written raw, because the stored bytes already carry their tags.
        output.writeRawBytes(unknownFields);
    }

    @Override
    public int getSerializedSize() {
        return unknownFields.size();
    }

    @Override
    public boolean isInitialized() {
        // No field is ever required, so a message is always complete; this is also why build needs
        // no extra check.
        return true;
    }

    @Override
    public Builder newBuilderForType() {
        return new Builder();
    }

    @Override
    public Builder toBuilder() {
        return new Builder().mergeFrom(this);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<ItemMessage, Builder>
        implements MessageLiteOrBuilder {

        @Override
        public ItemMessage build() {
            return buildPartial();
        }

        @Override
        public ItemMessage buildPartial() {
            return new ItemMessage(getUnknownFields());
        }

        @Override
        public Builder clone() {
            return new Builder().mergeFrom(buildPartial());
        }

        @Override
        public Builder mergeFrom(ItemMessage other) {
            // Appends the other message's bytes after those already held. Merging the same message
            // twice therefore repeats its fields.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }

        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses into a temporary message, then merges it, so bytes read from a stream are
            // appended like any other merge.
            return mergeFrom(PARSER.parsePartialFrom(input, extensionRegistry));
        }

        public ItemMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        public boolean isInitialized() {
            return true;
        }
    }
}
