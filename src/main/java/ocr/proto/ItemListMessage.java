/*
 * Protocol buffer lite message holding a repeated list of ItemMessage entries under field number
 * 1, plus any unrecognized fields kept as raw bytes. Parsing goes through PARSER, which calls the
 * stream constructor; that constructor reads each field-1 entry into a list that becomes
 * unmodifiable when parsing ends, and copies every other tag into unknownFields. The Builder
 * either adopts another message's list as is or copies it into its own ArrayList, tracked by bit 0
 * of bitField, and buildPartial hands that list to a new message. Serialization writes each item
 * as field 1 followed by the raw unknown bytes, and the total size is cached after its first
 * computation.
 */
package ocr.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ItemListMessage extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    // Use ItemListMessage.newBuilder() to construct.
    private ItemListMessage(GeneratedMessageLite.Builder builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only by the static block to create the shared default instance with no unknown bytes;
     * that block then sets items through initFields.
     */
    private ItemListMessage(boolean noInit) {
        this.unknownFields = ByteString.EMPTY;
    }

    private static final ItemListMessage defaultInstance;

    public static ItemListMessage getDefaultInstance() {
        return defaultInstance;
    }

    public ItemListMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    private final ByteString unknownFields;

    /**
     * Reads tags until the end of input (tag 0) or until parseUnknownField returns false, so
     * unrecognized fields are carried along rather than rejected.
     */
    private ItemListMessage(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        initFields();
        // Bit 0 records that items has already been replaced by a fresh ArrayList during this
        // parse, so the first field-1 entry allocates the list and later entries only append to
        // it.
        int mutable_bitField0_ = 0;
        ByteString.Output unknownFieldsOutput =
            ByteString.newOutput();
        // Unrecognized fields are written through this coded stream into unknownFieldsOutput,
        // which the finally block turns into the unknownFields bytes.
        CodedOutputStream unknownFieldsCodedOutput =
            CodedOutputStream.newInstance(unknownFieldsOutput, 1);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // A false return from parseUnknownField ends parsing at this tag.
                        if (!parseUnknownField(input, unknownFieldsCodedOutput,
                            extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2 (length-delimited), since (1 << 3) | 2 =
                    // 10; each occurrence adds one ItemMessage in stream order.
                    case 10: {
                        if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                            items = new ArrayList<ItemMessage>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        items.add(input.readMessage(ItemMessage.PARSER, extensionRegistry));
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching this partly filled message lets Builder.mergeFrom keep the items that were
            // read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Also runs on failure, so the partial message attached to the exception holds an
            // unmodifiable list; if no item was read, items stays the empty list set by
            // initFields.
            if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
                items = Collections.unmodifiableList(items);
            }
            try {
                unknownFieldsCodedOutput.flush();
            } catch (IOException e) {
                // flush failures are ignored
            } finally {
                this.unknownFields = unknownFieldsOutput.toByteString();
            }
            makeExtensionsImmutable();
        }
    }

    /**
     * Each call creates a new message through the stream constructor; parsePartialFrom itself does
     * not call isInitialized.
     */
    public static Parser<ItemListMessage> PARSER =
        new AbstractParser<ItemListMessage>() {
            @Override
            public ItemListMessage parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                return new ItemListMessage(input, extensionRegistry);
            }
        };

    @Override
    public Parser<ItemListMessage> getParserForType() {
        return PARSER;
    }

    /**
     * Set by initFields, by the parsing constructor or by Builder.buildPartial, and unmodifiable
     * on each of those paths.
     */
    private List<ItemMessage> items;

    public static final class Builder extends
        GeneratedMessageLite.Builder<ItemListMessage, Builder>
        implements MessageLiteOrBuilder {
        private Builder() {
            super();
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
        }

        private static ItemListMessage.Builder create() {
            return new Builder();
        }

        /**
         * Bit 0 set means items is an ArrayList owned by this builder and safe to mutate; bit 0
         * clear means the list may be shared with a message and has to be copied before anything
         * is added.
         */
        private int bitField;
        private List<ItemMessage> items =  Collections.emptyList();

        @Override
        public ItemListMessage build() {
            ItemListMessage result = buildPartial();
            // The message's isInitialized checks no field and returns true, so this branch does
            // not throw.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        public ItemListMessage buildPartial() {
            ItemListMessage result = new ItemListMessage(this);
            // Wrapping the list and clearing the bit hands it over to the message; a later merge
            // that adds items then copies it through ensureItemsMutable instead of changing the
            // built message.
            if ((bitField & 0x00000001) == 0x00000001) {
                items = Collections.unmodifiableList(items);
                bitField = (bitField &~ 0x00000001);
            }
            result.items = items;
            return result;
        }

        @Override
        public ItemListMessage.Builder clone() {
            // Builds the current state and merges it into a fresh builder, so both builders share
            // the now unmodifiable list until one of them adds items.
            return create().mergeFrom(buildPartial());
        }

        @Override
        public ItemListMessage.Builder mergeFrom(ItemListMessage other) {
            if (other == ItemListMessage.getDefaultInstance()) {
                return this;
            }
            if (!other.items.isEmpty()) {
                // A builder with no items adopts the other list without copying and clears bit 0.
                // Example: merging A with 2 items and then B with 3 shares A's list first, then
                // copies it into a new ArrayList holding 5.
                if (items.isEmpty()) {
                    items = other.items;
                    bitField = (bitField & ~0x00000001);
                } else {
                    ensureItemsMutable();
                    items.addAll(other.items);
                }

            }

            // Unknown bytes are appended in merge order, after those already in the builder.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }

        @Override
        public ItemListMessage.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            ItemListMessage parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The cast result of e.getUnfinishedMessage() is merged by the finally block before the exception
                // propagates.
                parsedMessage = (ItemListMessage) e.getUnfinishedMessage();
                throw e;
            } finally {
                // parsedMessage is still null when the exception carries no unfinished message,
                // and nothing is merged in that case.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        public ItemListMessage getDefaultInstanceForType() {
            return ItemListMessage.getDefaultInstance();
        }

        public final boolean isInitialized() {
            return true;
        }

        private void ensureItemsMutable() {
            // Copies the current list into a new ArrayList once; later calls find bit 0 set and
            // reuse that list.
            if ((bitField & 0x00000001) != 0x00000001) {
                items = new ArrayList<>(items);
                bitField |= 0x00000001;
            }
        }

    }

    static {
        defaultInstance = new ItemListMessage(true);
        defaultInstance.initFields();
    }

    private void initFields() {
        items = Collections.emptyList();
    }

    /**
     * -1 means not yet computed; isInitialized() caches 1.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Stays -1 until getSerializedSize computes and stores the size.
     */
    private int memoizedSerializedSize = -1;

    public static ItemListMessage.Builder newBuilder() {
        return ItemListMessage.Builder.create();
    }

    @Override
    public ItemListMessage.Builder newBuilderForType() {
        return newBuilder();
    }

    public static ItemListMessage.Builder newBuilderFrom(ItemListMessage prototype) {
        // The new builder shares prototype's item list until it adds items of its own.
        return newBuilder().mergeFrom(prototype);
    }

    @Override
    public ItemListMessage.Builder toBuilder() {
        return newBuilderFrom(this);
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws java.io.IOException {
        // Calls getSerializedSize() so memoizedSerializedSize is filled before the nested messages are written.
        getSerializedSize();
        for (int i = 0; i < items.size(); i++) {
            output.writeMessage(1, items.get(i));
        }
        output.writeRawBytes(unknownFields);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; a computed size of 0 (no items and no unknown bytes) is
        // cached like any other value.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < items.size(); i++) {
            // Each item costs one tag byte plus a varint length plus its own size; for example, an
            // item of 5 bytes adds 1 + 1 + 5 = 7.
            size += CodedOutputStream
                .computeMessageSize(1, items.get(i));
        }
        size += unknownFields.size();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is checked, so every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    public int getItemsCount() {
        return items.size();
    }

    /**
     * Returns the stored list itself; it is unmodifiable on every path that sets it, so changes
     * have to go through a Builder.
     */
    public List<ItemMessage> getItemsList() {
        return items;
    }
}
