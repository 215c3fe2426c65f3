/*
 * Checks CameraDevice's static id helpers, its clone, its copyFrom for each camera type, setting
 * fields from a ParamMap, and the values it gives for the wire. Each test builds fresh cameras
 * through the camera helper, so no test sees another test's changes.
 */
package app.camera;

import static org.junit.Assert.*;

import org.junit.Test;

import props.ParamMap;

public class CameraDeviceTest {

    static CameraDevice camera(int type) {
        return new CameraDevice("F00ABCDEF0123456", "cam", "desc", type, (byte)2, "10.1.2.3", 80, 81, 2,
                "{\"VideoWidth\":1280,\"VideoHeight\":720}", "u", "p", 5, "model");
    }

    @Test
    public void generatesAndMapsIds() {
        // Direct ids are F00 followed by 13 upper-case hex digits, 16 characters in all. Linked
        // ids start with F02 and auth ids with F04. Two calls give different ids, and type 2 gives
        // "".
        assertTrue(CameraDevice.generateId(CameraDevice.TYPE_DIRECT).matches("F00[0-9A-F]{13}"));
        assertTrue(CameraDevice.generateId(CameraDevice.TYPE_LINKED).startsWith("F02"));
        assertTrue(CameraDevice.generateId(CameraDevice.TYPE_AUTH).startsWith("F04"));
        assertNotEquals(CameraDevice.generateId(1), CameraDevice.generateId(1));
        assertEquals("", CameraDevice.generateId(2));

        // Validity does not require the full length, since the four-character F02X and F03X both
        // pass. An F05 id and null fail.
        assertTrue(CameraDevice.isValidId("F02X"));
        assertTrue(CameraDevice.isValidId("F03X"));
        // an id generated for any type is valid, an auth id too
        assertTrue(CameraDevice.isValidId(CameraDevice.generateId(CameraDevice.TYPE_AUTH)));
        assertFalse(CameraDevice.isValidId("F05ABCDEF0123456"));
        assertFalse(CameraDevice.isValidId(null));
        assertTrue(CameraDevice.isSecondaryId("F03ABCDEF0123456"));
        assertFalse(CameraDevice.isSecondaryId("F00ABCDEF0123456"));
        assertFalse(CameraDevice.isSecondaryId(null));
        // The secondary form puts F03 before the first 13 characters of the id, giving F03 plus
        // F00ABCDEF0123. The storage key drops the three-character prefix and pads it with 000
        // back to 16 characters.
        assertEquals("F03F00ABCDEF0123", CameraDevice.toSecondaryId("F00ABCDEF0123456"));
        assertEquals("ABCDEF0123456000", CameraDevice.toStorageKey("F00ABCDEF0123456"));
    }

    @Test
    public void copiesAndClones() {
        CameraDevice cam = camera(CameraDevice.TYPE_LINKED);
        cam.setLinkTxId("0102");
        cam.setPowerStatus(1);
        CameraDevice copy = (CameraDevice)cam.clone();
        assertNotSame(cam, copy);
        // The clone has its own connStatus object, yet it keeps the description, link tx id, port2
        // and power state.
        assertNotSame(cam.getConnStatus(), copy.getConnStatus());
        assertEquals("F00ABCDEF0123456", copy.getId());
        assertEquals("desc", copy.getDescription());
        assertEquals("0102", copy.getLinkTxId());
        assertEquals(81, copy.getPort2());
        assertTrue(copy.isPowerOn());

        CameraDevice edit = camera(CameraDevice.TYPE_DIRECT);
        edit.setName("new");
        edit.setPerm((byte)1);
        edit.setPort2(99);
        edit.setAuthUser("v");
        edit.setConType(3);

        CameraDevice direct = camera(CameraDevice.TYPE_DIRECT);
        // A direct camera takes name, perm and conType from the edit, but it keeps port2 81 and
        // auth user u.
        direct.copyFrom(edit);
        assertEquals("new", direct.getName());
        assertEquals(1, direct.getPerm());
        assertEquals(3, direct.getConType());
        assertEquals(81, direct.getPort2());
        assertEquals("u", direct.getAuthUser());

        CameraDevice linked = camera(CameraDevice.TYPE_LINKED);
        // A linked camera takes port2 99 and auth user v but keeps perm 2. An auth camera takes
        // only the auth user, keeping conType 2 and port2 81.
        linked.copyFrom(edit);
        assertEquals(99, linked.getPort2());
        assertEquals("v", linked.getAuthUser());
        assertEquals(2, linked.getPerm());

        CameraDevice auth = camera(CameraDevice.TYPE_AUTH);
        auth.copyFrom(edit);
        assertEquals("v", auth.getAuthUser());
        assertEquals(2, auth.getConType());
        assertEquals(81, auth.getPort2());
    }

    @Test
    public void setsFromKeyPairs() {
        CameraDevice cam = camera(CameraDevice.TYPE_DIRECT);
        ParamMap kv = new ParamMap();
        kv.put("NAME", "n");
        kv.put("perm", "200");
        kv.put("port", "8080");
        kv.put("conType", "x");
        kv.put("authUser", " w ");
        kv.put("other", "1");
        // The upper-case key NAME still sets the name. Perm 200 is not taken, so perm stays 2. The
        // unparsable conType x leaves 2. Value " w " is trimmed to w. The key other causes no
        // failure.
        cam.setDatabyKeyPair(kv);
        assertEquals("n", cam.getName());
        assertEquals(2, cam.getPerm());
        assertEquals(8080, cam.getPort());
        assertEquals(2, cam.getConType());
        assertEquals("w", cam.getAuthUser());
    }

    @Test
    public void givesWireValues() {
        CameraDevice cam = camera(CameraDevice.TYPE_DIRECT);
        // With conType 2 the size is 1920 by 1080. With conType 3 the size is read from the
        // options as 1280 by 720. Options that are not JSON fall back to 1920.
        assertEquals(1920, cam.getVideoWidth());
        assertEquals(1080, cam.getVideoHeight());
        cam.setConType(3);
        assertEquals(1280, cam.getVideoWidth());
        assertEquals(720, cam.getVideoHeight());
        cam.setOpt("not json");
        assertEquals(1920, cam.getVideoWidth());

        // altStreams starts at 0x07, and video1 selection 1 gives 0x06. With streams 0x01,
        // selection 2 gives 0x06 and selection 9 gives 0x05.
        assertEquals(0x07, cam.getAltStreams());
        cam.setVideo1Select((byte)1);
        assertEquals(0x06, cam.getAltStreams());
        cam.setStreams((byte)0x01);
        cam.setVideo1Select((byte)2);
        assertEquals(0x06, cam.getAltStreams());
        cam.setVideo1Select((byte)9);
        assertEquals(0x05, cam.getAltStreams());

        // typeNStatus is 0xC000 at first and 0x6000 once favorite and type 2 are set. getAltDesc
        // gives the description prefixed with [Main].
        assertEquals((short)0xC000, cam.getTypeNStatus());
        cam.setFavorite(true);
        cam.setType(2);
        assertEquals((short)0x6000, cam.getTypeNStatus());
        assertEquals("[Main]desc", cam.getAltDesc());

        // The dotted address becomes four bytes. With no link tx id, getAssTxidBytes gives eight
        // zero bytes, and 0A0B gives bytes 10 and 11.
        assertArrayEquals(new byte[] {10, 1, 2, 3}, cam.getIpAddrBytes());
        assertArrayEquals(new byte[8], cam.getAssTxidBytes());
        cam.setLinkTxId("0A0B");
        assertArrayEquals(new byte[] {10, 11}, cam.getAssTxidBytes());

        // Power status 1 reads as on and 2 as off.
        cam.setPowerStatus(1);
        assertTrue(cam.isPowerOn());
        cam.setPowerStatus(2);
        assertFalse(cam.isPowerOn());
        assertEquals("model", cam.getModelName());
    }
}
