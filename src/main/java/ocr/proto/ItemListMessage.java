package ocr.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable message holding a repeated list of ItemMessage in field 1. Instances come from the
 * builder, from PARSER, or from the shared default instance.
 */
public final class ItemListMessage extends wl.i_2
        implements wl.r_2 {
    // Use ItemListMessage.newBuilder() to construct.
    private ItemListMessage(wl.i_2.b_2 builder) {
        super(builder);
        this.unknownFields = builder.m();
    }

    /**
     * Used only by the static block for the default instance; items is filled in afterwards by
     * initFields.
     */
    private ItemListMessage(boolean noInit) {
        this.unknownFields = wl.d_2.a;
    }

    private static final ItemListMessage defaultInstance;

    public static ItemListMessage getDefaultInstance() {
        return defaultInstance;
    }

    private final wl.d_2 unknownFields;

    private ItemListMessage(
        wl.e_2 input,
        wl.g_2 extensionRegistry)
        throws wl.k_2 {
        initFields();
        // Bit 0 records that items has been replaced by a private ArrayList. The list is allocated
        // on the first item and wrapped only once, in finally.
        int mutable_bitField0_ = 0;
        wl.d_2.b_2 unknownFieldsOutput =
            wl.d_2.u();
        wl.f_2 unknownFieldsCodedOutput =
            wl.f_2.J(unknownFieldsOutput, 1);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.K();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // A false return from q ends parsing at this tag.
                        if (!q(input, unknownFieldsCodedOutput,
                            extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with length-delimited wire type ((1 << 3) | 2), one
                    // ItemMessage per occurrence.
                    case 10: {
                        if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                            items = new ArrayList<v_2>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        items.add(input.u(ItemMessage.PARSER, extensionRegistry));
                        break;
                    }
                }
            }
        } catch (wl.k_2 e) {
            throw e.i(this);
        } catch (IOException e) {
            throw new wl.k_2(
                e.getMessage()).i(this);
        } finally {
            // Runs even when parsing throws, so this object, which the catch blocks pass to e.i,
            // still holds a read-only list.
            if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
                items = Collections.unmodifiableList(items);
            }
            // A flush failure is swallowed so that the inner finally always assigns unknownFields.
            try {
                unknownFieldsCodedOutput.I();
            } catch (IOException e) {
                // flush failures are ignored
            } finally {
                this.unknownFields = unknownFieldsOutput.g();
            }
            n();
        }
    }

    public static wl.s_2<ItemListMessage> PARSER =
        new wl.b_2<ItemListMessage>() {
            @Override
            public ItemListMessage b(
                wl.e_2 input,
                wl.g_2 extensionRegistry)
                throws wl.k_2 {
                return new ItemListMessage(input, extensionRegistry);
            }
        };

    @Override
    public wl.s_2<ItemListMessage> h() {
        return PARSER;
    }

    /**
     * Never null: initFields sets an empty list before parsing, and buildPartial assigns it on the
     * builder path.
     */
    private List<ItemMessage> items;

    public static final class Builder extends
        wl.i_2.b_2<ItemListMessage, Builder>
        implements wl.r_2 {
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
         * Bit 0 set means items is this builder's own ArrayList. Clear means it may be shared with
         * a built message or be the immutable empty list, so ensureItemsMutable copies it before
         * any write.
         */
        private int bitField;
        private List<ItemMessage> items =  Collections.emptyList();

        @Override
        public ItemListMessage a() {
            ItemListMessage result = buildPartial();
            if (!result.i()) {
                throw wl.a_2.a_3.k(result);
            }
            return result;
        }

        /**
         * Freezes the list and clears bit 0, so a later add on this builder copies instead of
         * changing the built message.
         */
        public ItemListMessage buildPartial() {
            ItemListMessage result = new ItemListMessage(this);
            if ((bitField & 0x00000001) == 0x00000001) {
                items = Collections.unmodifiableList(items);
                bitField = (bitField &~ 0x00000001);
            }
            result.items = items;
            return result;
        }

        @Override
        public ItemListMessage.Builder clone() {
            return create().n(buildPartial());
        }

        @Override
        public ItemListMessage.Builder n(ItemListMessage other) {
            if (other == ItemListMessage.getDefaultInstance()) {
                return this;
            }
            if (!other.items.isEmpty()) {
                // Shares the other message's read-only list instead of copying it; bit 0 is
                // cleared so a later add copies first.
                if (items.isEmpty()) {
                    items = other.items;
                    bitField = (bitField & ~0x00000001);
                } else {
                    ensureItemsMutable();
                    items.addAll(other.items);
                }

            }

            o(m().d(other.unknownFields));
            return this;
        }

        @Override
        public ItemListMessage.Builder v0(
            wl.e_2 input,
            wl.g_2 extensionRegistry)
            throws wl.k_2 {
            ItemListMessage parsedMessage = null;
            try {
                parsedMessage = PARSER.b(input, extensionRegistry);
            } catch (wl.k_2 e) {
                // The cast result of e.a() is merged by the finally block before the exception
                // propagates.
                parsedMessage = (ItemListMessage) e.a();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    n(parsedMessage);
                }
            }
            return this;
        }

        private void ensureItemsMutable() {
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
     * -1 means not yet computed; i() caches 1.
     */
    private byte memoizedIsInitialized = -1;

    private int memoizedSerializedSize = -1;

    public static ItemListMessage.Builder newBuilder() {
        return ItemListMessage.Builder.create();
    }

    @Override
    public ItemListMessage.Builder f() {
        return newBuilder();
    }

    public static ItemListMessage.Builder newBuilderFrom(ItemListMessage prototype) {
        return newBuilder().n(prototype);
    }

    @Override
    public ItemListMessage.Builder c() {
        return newBuilderFrom(this);
    }

    @Override
    public void d(wl.f_2 output)
        throws java.io.IOException {
        // Calls e() so memoizedSerializedSize is filled before the nested messages are written.
        e();
        for (int i = 0; i < items.size(); i++) {
            output.d0(1, items.get(i));
        }
        output.i0(unknownFields);
    }

    @Override
    public int e() {
        int size = memoizedSerializedSize;
        // The cached size stays valid because items and unknownFields never change after
        // construction.
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < items.size(); i++) {
            size += wl.f_2
                .s(1, items.get(i));
        }
        size += unknownFields.size();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public final boolean i() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field here is checked, so this always succeeds and caches 1.
        memoizedIsInitialized = 1;
        return true;
    }

    public int getItemsCount() {
        return items.size();
    }

    public List<ItemMessage> getItemsList() {
        return items;
    }
}
