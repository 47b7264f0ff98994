package com.calvotro.bp.support.devices;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.Test;

/**
 * The scan-record rules that decide whether an advertisement lists a service.
 */
public class DeviceCentralTest {

    @SuppressWarnings("unchecked")
    private static List<UUID> parse(int... record) throws Exception {
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        Method parseUuids = DeviceCentral.class.getDeclaredMethod("parseUuids", byte[].class);
        parseUuids.setAccessible(true);
        return (List<UUID>) parseUuids.invoke(DeviceCentral.getInstance(null), (Object) bytes);
    }

    @Test
    public void parseUuidsReadsServiceLists() throws Exception {
        UUID bloodPressure = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
        // flags skipped, then two 16-bit UUIDs, one with its high bit set
        assertEquals(Arrays.asList(bloodPressure, UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb")),
                parse(2, 0x01, 0x06, 5, 0x03, 0x10, 0x18, 0x95, 0xFE));
        // a 128-bit UUID, least significant byte first
        assertEquals(Collections.singletonList(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")),
                parse(17, 0x07, 0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x99, 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00));
        // a zero length ends the record, and so does a length past its end
        assertEquals(Collections.emptyList(), parse(0, 3, 0x03, 0x10, 0x18));
        assertEquals(Collections.singletonList(bloodPressure), parse(3, 0x03, 0x10, 0x18, 9, 0x03, 0x10, 0x18));
        // a name alone lists no service
        assertEquals(Collections.emptyList(), parse(4, 0x09, 'A', '&', 'D'));
    }
}
