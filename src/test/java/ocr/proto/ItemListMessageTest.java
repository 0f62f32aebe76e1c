/*
 * Builds protobuf wire bytes by hand with CodedOutputStream and checks ItemListMessage against
 * them. It checks that the message parses the bytes, writes them back unchanged, copies and merges
 * them, and keeps what it read when input is cut short.
 */
package ocr.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class ItemListMessageTest {

    /** Field 1 holding two items, each with a string field 1 and a varint field 2. */
    private static byte[] twoItems() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (String name : new String[] {"front", "back"}) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            CodedOutputStream itemOut = CodedOutputStream.newInstance(item);
            // Each item is written as its own message first: name "front" with 5, "back" with 4.
            itemOut.writeString(1, name);
            itemOut.writeInt32(2, name.length());
            itemOut.flush();
            // The item bytes become length-delimited field 1, so field 1 repeats once per item.
            out.writeBytes(1, ByteString.copyFrom(item.toByteArray()));
        }
        // Field 9 with wire type 2 takes one tag byte, one length byte and 13 characters: 15
        // bytes.
        out.writeString(9, "unknown field");
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void parsesSerialisesAndRebuildsTheSameMessage() throws Exception {
        byte[] wire = twoItems();
        ItemListMessage parsed = ItemListMessage.PARSER.parseFrom(wire);
        assertEquals(2, parsed.getItemsCount());
        assertEquals(2, parsed.getItemsList().size());
        // Equal bytes show that the unknown field 9 is kept and written back after the items.
        assertArrayEquals(wire, parsed.toByteArray());

        ItemListMessage copy = ItemListMessage.newBuilderFrom(parsed).build();
        assertArrayEquals(wire, copy.toByteArray());
        // The repeated field appends on merge: 2 items from the wire plus 2 from parsed give 4.
        ItemListMessage merged = ItemListMessage.newBuilder().mergeFrom(wire).mergeFrom(parsed).build();
        assertEquals(4, merged.getItemsCount());
        assertEquals(0, ItemListMessage.getDefaultInstance().getItemsCount());
    }

    @Test
    public void truncatedInputThrowsWithTheUnfinishedMessage() throws Exception {
        byte[] wire = twoItems();
        // Dropping 5 bytes cuts inside field 9's 13 characters, so both items are already read and
        // the unfinished message holds 2.
        byte[] cut = java.util.Arrays.copyOf(wire, wire.length - 5);
        try {
            ItemListMessage.PARSER.parseFrom(cut);
            fail();
        } catch (InvalidProtocolBufferException e) {
            assertNotNull(e.getUnfinishedMessage());
            assertEquals(2, ((ItemListMessage) e.getUnfinishedMessage()).getItemsCount());
        }
    }
}
