/*
 * Compiles a compact format string of type codes, sizes, optional <name> parts and [sub-format]
 * parts into an ordered list of FormatTag, then uses that list to turn values into big-endian
 * bytes and bytes back into values. Serializing takes values either from the parameters in order
 * or from the fields of a container object. buildPacket and send make two passes over the tags:
 * one with a null buffer to measure, then one into an exactly sized array. Parsing walks the same
 * tags and hands each value to a FieldSink, which fills a container, a collector array or a single
 * holder; tags with a sub-format recurse into their subMatcher. Both directions move the shared
 * tagIndex cursor through firstTag/nextTag, which is why the building, sending and parsing entry
 * points synchronize on the instance.
 */
package packet.format;

import com.obterel.KX.manager.main.ResultCode;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import logging.ErrorLog;
import lombok.SneakyThrows;
import org.bouncycastle.util.Arrays;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import net.Packet;
import net.SdkConnection;

public class PacketFormat {
    private static final Logger logger = Log.getLogger(PacketFormat.class);
    /**
     * Used for 'S' fields in both directions unless setEncoding replaces it.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    // Field types
    // 'D' Data without length;
    // 'V' Data with variable length: 2 or 4 bytes
    // 'X' Fill with unused data;
    // 'I' Integer (2, 4 or 8 bytes)
    // 'R' Integer (2, 4 or 8 bytes) that is reserved usage;
    // 'S' Null terminated string with 0 or 2 bytes of data length if length is specified as 0;
    // 'A' Array of specified fields [format] with 0 or 2 bytes of data length.
    // [ : format sub-pattern start
    // ] : format sub-pattern end
    //
    private static final int STATE_START = 1;
    /**
     * Entered after a type code; collects decimal digits until '<', '[' or any other character
     * ends the size.
     */
    private static final int STATE_SIZE = 2;
    /**
     * Collects every character up to '>' as the field name, including digits and brackets.
     */
    private static final int STATE_NAME = 3;
    /**
     * Entered after '>'; a following '[' opens a sub-format, and anything else closes the tag.
     */
    private static final int STATE_NAME_END = 4;
    /**
     * Copies characters into the sub-format until the ']' that matches the opening bracket at
     * depth zero.
     */
    private static final int STATE_SUB_FORMAT = 5;

    /**
     * The only characters that may begin a tag. 'O' and 'B' are accepted here as well: the
     * serializer writes 'O' through the tag's subMatcher, and the parser reads 'B' as a
     * length-prefixed byte block.
     */
    private static final char[] TYPE_CODES = new char [] {
            'D', 'V', 'X', 'I', 'R', 'S', 'A', 'O', 'B'
    };

    /**
     * Class that named tags are compiled against. It is null for format-only instances, in which
     * case parse(byte[], int, AppContext) adopts the container's class and recompiles the tags.
     */
    private Class<?> containerClass;
    /**
     * Instance filled by parse. It is reused across calls when createPerParse is false, so fields
     * not present in a packet keep their values from the previous parse.
     */
    private AppContext container;

    /**
     * When true, parse(Packet) creates a fresh container through containerClass.newInstance() on
     * every call.
     */
    private boolean createPerParse = true;

    /**
     * Compiled tags in wire order. Serialization and parsing both visit them in this order.
     */
    private ArrayList<FormatTag> tags = new ArrayList<>();
    private String format;

    /**
     * Cursor shared by firstTag and nextTag. Each serialize or parse pass resets it, so two passes
     * on one instance must not interleave.
     */
    private int tagIndex;
    private String encoding = DEFAULT_ENCODING;

    /**
     * Affects parsing only: when false, parse(byte[], int, FieldSink) skips a leading 2-byte
     * command. buildPacket and send write that header either way.
     */
    private boolean headerless = false;
    
    /**
     * Used only to label parse warnings and to let SdkConnection.isTraceIgnored silence the
     * array-length warning.
     */
    private Integer command = null;//cmd for packet
    /**
     * Used only in parse warning messages.
     */
    private String remoteIp = null;//remoteIp for packet

    /**
     * parseToArray uses this count to size its collector.
     */
    public int getTagCount() {
        return tags.size();
    }

    public String getFormatString() {
        return format;
    }

    /**
     * Creates a PacketFormat object that will parse into data container that is a permanent instance.
     *
     * @param format
     *            the format string
     * @param container
     *            data container instance
     */
    public PacketFormat(String format, AppContext container) {
        // A container passed here is permanent, so parse(Packet) reuses it instead of creating a
        // new one.
        this.createPerParse = false;
        this.format = format;
        this.tagIndex = 0;
        this.container = container;
        // Named tags resolve against the runtime class of the supplied instance, not a declared
        // type.
        this.containerClass = container.getClass();
        // Compiling in the constructor makes a malformed format fail at construction, through the
        // sneaky-thrown FormatException.
        parseFormat();
    }

    /**
     * Creates a PacketFormat object with data container that is a permanent instance.
     *
     * @param format
     *            the format string
     * @param container
     *            data container instance
     * @param headerless
     *            indicates whether packet header exist or not
     */
    public PacketFormat(String format, AppContext container, boolean headerless) {
        // Tags are compiled before headerless is set, which is harmless because headerless only
        // matters when parsing.
        this(format, container);
        this.headerless = headerless;
    }

    /**
     * Only affects logging: command and remoteIp show up in warnings raised while parsing.
     */
    public void setPacketInfo(int cmd, String remoteIp){
        this.command = cmd;
        this.remoteIp = remoteIp;
    }

    /**
     * On serialization an unsupported name falls back to the platform charset. On parsing, new
     * String with that name throws, and the catch-all turns this into a FormatException.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Tags are compiled with a null container class. A later parse with an explicit container
     * recompiles them against that container's class.
     */
    public PacketFormat(String format) {
        this(format, (Class<?>)null);
    }

    /**
     * Creates a PacketFormat object with headerless field.
     *
     * @param format
     *            the format string
     * @param headerless
     *            indicates whether packet header exist or not
     */
    public PacketFormat(String format, boolean headerless) {
        // headerless is applied after compilation and changes only how parsing treats the first
        // two bytes.
        this(format, (Class<?>)null);
        this.headerless = headerless;
    }

    /**
     * Creates a PacketFormat object with a data container class. A container instance will be created when
     * <tt>parse(packet)</tt> was called.
     * 
     * @param format
     *            the format string
     * @param containerClass
     *            data container class
     */
    public PacketFormat(String format, Class<?> containerClass) {
        // Each parse(Packet) will instantiate containerClass, so it needs an accessible
        // no-argument constructor.
        this.createPerParse = true;
        this.format = format;
        this.tagIndex = 0;
        this.containerClass = containerClass;
        parseFormat();
    }

    /**
     * Creates a PacketFormat object without a format string.
     */
    public PacketFormat() {
    }

    /**
     * Rewinds the shared cursor before returning the first tag, or null when the format has no
     * tags.
     */
    public FormatTag firstTag() {
        this.tagIndex = 0;

        return nextTag();
    }

    /**
     * Past the last tag, the caught IndexOutOfBoundsException yields null. tagIndex keeps growing
     * until firstTag resets it.
     */
    public FormatTag nextTag() {
        try {
            return tags.get(tagIndex++);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Turns the collected digit run into a size; for example, "16" from "S16" gives 16. The run
     * holds only '0'-'9' characters because STATE_SIZE appends nothing else.
     */
    private int parseSize(String sizeS) throws FormatException {
        int size;
        // A type code followed by no digits arrives here with the empty string assigned at the
        // start of the tag, and is rejected.
        if (sizeS == "") {
            throw new FormatException("No size following tag");
        } else {
            try {
                size = Integer.parseInt(sizeS);
            } catch (Exception ex) {
                // A run too long for an int makes parseInt fail, and that failure is reported as
                // an invalid size.
                throw new FormatException("<SIZE> exceeds limit or invalid.");
            }
        }

        return size;
    }

    /**
     * Character state machine that builds tags. For "I2<cmd>A0<items>[I4S16]" it yields I(2,
     * "cmd") and A(0, "items", sub-format "I4S16"). SneakyThrows lets the checked FormatException
     * escape from constructors that declare none.
     */
    @SneakyThrows
    private void parseFormat() {
        // An empty format is rejected before the loop, so the tag list is never left empty without
        // an error.
        if (format.length() == 0) {
            throw new FormatException("Format string is null.");
        }

        int i = 0;
        char fmtChar;
        int state = STATE_START;

        // These hold the tag being assembled until some character or the end of the string closes
        // it.
        char type = 0;
        String sizeS = "";
        String fieldName = null;
        String subFormat = null;

        // Counts '[' seen inside a sub-format, so inner ']' characters stay part of the sub-format
        // text.
        int nestFormatCount = 0;

        while (i < format.length()) {
            // i already points past fmtChar here, so stepping back with i-- makes the loop read
            // the same character again.
            fmtChar = format.charAt(i++);

            switch (state) {
            case STATE_START:
                // Type
                boolean found = false;
                // Clears what the previous tag collected, so an unnamed tag never inherits an
                // earlier name.
                type = 0;
                sizeS = "";
                fieldName = null;

                for (char testType : TYPE_CODES) {
                    if (testType == fmtChar) {
                        state = STATE_SIZE;
                        type = fmtChar;
                        found = true;

                        break;
                    }
                }

                // Whitespace and any other character outside TYPE_CODES throw. For example, "I2
                // I4" fails at the space.
                if (!found) {
                    throw new FormatException("Invalid tag:" + fmtChar);
                }

                break;
            case STATE_SIZE:
                // Digits accumulate, so "I12" produces size 12.
                if (fmtChar >= '0' && fmtChar <= '9') {
                    sizeS += fmtChar;
                } else {
                    if (fmtChar == '<') {
                        state = STATE_NAME;
                        fieldName = null;
                    } else if (fmtChar == '[') {
                        state = STATE_SUB_FORMAT;
                        subFormat = null;
                        nestFormatCount = 0;
                    } else {
                        // An unnamed tag closed by another character is created without the
                        // container class.
                        tags.add(new FormatTag(type, parseSize(sizeS), null, null));
                        state = STATE_START;
                        // Re-read this character as the type of the next tag
                        i--;
                    }
                }

                break;
            case STATE_NAME:
                if (fmtChar != '>') {
                    if (fieldName == null) {
                        // fieldName stays null for "<>", which is the same as having no name.
                        fieldName = "";
                    }
                    fieldName += fmtChar;
                } else {
                    state = STATE_NAME_END;
                }

                break;
            case STATE_NAME_END:
                // A sub-format may follow a name, as in "A0<items>[I4]".
                if (fmtChar == '[') {
                    state = STATE_SUB_FORMAT;
                    subFormat = null;
                    nestFormatCount = 0;
                } else {
                    // The named tag ends here, and the current character is re-read as the next
                    // type code.
                    tags.add(new FormatTag(type, parseSize(sizeS), fieldName, this.containerClass));
                    state = STATE_START;
                    // Re-read this character as the type of the next tag
                    i--;
                }

                break;
            case STATE_SUB_FORMAT:
                // Only the ']' that balances the opening bracket closes the tag. An empty "[]"
                // leaves subFormat null.
                if (fmtChar == ']' && nestFormatCount <= 0) {
                    FormatTag tag = new FormatTag(type, parseSize(sizeS), fieldName, this.containerClass, subFormat);
                    tags.add(tag);

                    // No i-- here, because this ']' belongs to the tag just added.
                    state = STATE_START;
                } else {
                    if (fmtChar == '[') {
                        // For "A0<a>[I2A0<b>[I4]]", the inner '[' raises the depth to 1 and the
                        // inner ']' lowers it to 0. The outer ']' then closes the tag with
                        // sub-format "I2A0<b>[I4]".
                        nestFormatCount++;
                    } else if (fmtChar == ']') {
                        nestFormatCount--;
                    }

                    if (subFormat == null) {
                        subFormat = "";
                    }

                    subFormat += fmtChar;
                }

                break;
            }
        }

        // Flushes a tag still open at the end of the string: "I4" ends in STATE_SIZE and "I4<x>"
        // in STATE_NAME_END. A trailing bare type code such as "I" reaches parseSize with no
        // digits and throws. Sub-format text collected but never closed is not passed on.
        if (state != STATE_START) {
            tags.add(new FormatTag(type, parseSize(sizeS), fieldName, this.containerClass));
        }

    }

    /**
     * Writes exactly dstLength bytes: the source truncated, or followed by zeros. For example, 3
     * source bytes into 5 gives the 3 bytes plus 2 zeros. A null buffer makes this a no-op, which
     * serves the measuring pass.
     */
    public static void putPadded(ByteBuffer byteBuffer, byte[] srcBytes, int dstLength) {
        if (byteBuffer == null) {
            return;
        }

        // Equal lengths also take this branch, copying the source with no padding.
        if (dstLength <= srcBytes.length) {
            byteBuffer.put(srcBytes, 0, dstLength);

            return;
        }

        int paddingLength;

        byteBuffer.put(srcBytes);
        paddingLength = dstLength - srcBytes.length;
        for (int i = 0; i < paddingLength; i++) {
            byteBuffer.put((byte)0);
        }
    }

    /**
     * Prepends the command as a 2-byte short and adds those 2 bytes to the body length. With a
     * null buffer it only measures.
     */
    private int serializeWithHeader(ByteBuffer byteBuffer, int cmd, Object... paramObjs) throws FormatException {
        if (byteBuffer != null) {
            byteBuffer.putShort((short)cmd);
        }

        return 2 + serialize(byteBuffer, paramObjs);
    }

    /**
     * Returns the encoded byte count and writes only when byteBuffer is non-null, so the same walk
     * both measures and writes. Parameters are consumed by index i. A parameter that is a
     * container supplies consecutive tags from its fields for as long as each tag accepts its
     * class; after that, the following tags go back to reading parameters. Unlike buildPacket and
     * send, this method does not lock, although it moves the shared tag cursor.
     */
    public int serialize(ByteBuffer byteBuffer, Object... paramObjs) throws FormatException {
        int totalLength = 0;

        int i = 0;
        int j = 0;

        int arrayLength;
        int elementLength = 0;
        Object objValue = null;
        Object arrayObj;
        Class<?> fieldClass = null;
        FormatTag tag;
        byte[] fieldValue = null;

        boolean isObjInput = false;

        for (tag = firstTag(); tag != null; tag = nextTag()) {
            // Running out of parameters gives null, which fixed-size 'D', 'S', 'I' and 'R' fields
            // turn into zeros.
            Object paramObj = i < paramObjs.length ? paramObjs[i] : null;

            fieldClass = null;
            if (paramObj != null) {
                fieldClass = paramObj.getClass();
            }

            // A parameter that is not a wrapper, a string or a byte source is treated as a container object.
            isObjInput = false;
            // Only checked while no container is active, so an accepted container keeps supplying
            // fields across tags. By this test, arrays also become the candidate container.
            if (objValue == null && fieldClass != null && !Primitives.isWrapperType(fieldClass)
                    && fieldClass != String.class && !(paramObj instanceof ByteSource)) {
                isObjInput = true;
                objValue = paramObj;
            }

            // 'X' reads no value and so never drops the container. A container the tag rejects is
            // dropped, and the tag falls back to paramObj.
            if (objValue != null && tag.type != 'X') {
                if (!tag.acceptsClass(objValue.getClass())) {
                    objValue = null;
                }
            }

            switch (tag.type) {
            case 'A':
                // Throws only when neither a parameter nor an active container is present.
                if (paramObj == null && objValue == null) {
                    throw new FormatException(
                            "Object to be serialized is null but the format contains Array field.");
                }

                if (objValue != null) {
                    arrayObj = tag.getFieldValue(objValue);
                } else {
                    arrayObj = paramObj;
                }

                arrayLength = Array.getLength(arrayObj);

                int listSize = arrayLength;
                elementLength = 0;
                // A0 writes the element count as a 2-byte prefix; for example, 3 elements give
                // 0x0003 and then the elements.
                if (tag.size == 0) {
                    totalLength += 2;
                    if (byteBuffer != null) {
                        byteBuffer.putShort((short)arrayLength);
                    }
                } else {
                    // If array length is larger than field size, cut
                    // off.
                    if (tag.size < arrayLength) {
                        // A fixed-size array truncates: A4 given 6 elements writes only the first
                        // 4.
                        listSize = tag.size;
                    }
                }

                // Each element is serialized by the sub-format with that element as its only
                // parameter. elementLength ends up as the size of the last element and serves as
                // the stride for padding.
                for (j = 0; j < listSize; j++) {
                    elementLength = tag.subMatcher.serialize(byteBuffer, Array.get(arrayObj, j));
                    totalLength += elementLength;
                }

                // An empty array pads with empty elements, sized by the element format alone.
                if (listSize == 0 && tag.size > 0 && tag.subMatcher != null) {
                    elementLength = tag.subMatcher.serialize(null, (Object)null);
                }

                // For example, A4 with one 6-byte element skips 3 × 6 = 18 bytes. The skipped
                // bytes keep their existing contents, which are zeros in the fresh arrays that
                // buildPacket and send allocate.
                if (tag.size > listSize && elementLength > 0) {
                    // Padding the array field with empty object if the
                    // object length
                    // is smaller than the field size defined in format.
                    int remainingLength = elementLength * (tag.size - listSize);
                    totalLength += remainingLength;
                    if (byteBuffer != null) {
                        byteBuffer.position(byteBuffer.position() + remainingLength);
                    }
                }
                break;
            case 'D':
                // 'D' always counts tag.size bytes, whatever the length of the value.
                totalLength += tag.size;
                if (byteBuffer != null) {
                    if (objValue != null) {
                        Object fieldObj = tag.getFieldValue(objValue);

                        // A Byte field becomes one byte, which putPadded then zero-pads to
                        // tag.size.
                        if (fieldObj.getClass() == Byte.class) {
                            fieldValue = new byte[1];
                            fieldValue[0] = (Byte)fieldObj;
                        } else {
                            fieldValue = (byte[])fieldObj;
                        }
                    } else if (paramObj != null) {
                        if (paramObj instanceof ByteSource) {
                            fieldValue = ((ByteSource)paramObj).toBytes();
                        } else if (paramObj instanceof Byte) {
                            fieldValue = new byte[1];
                            fieldValue[0] = (Byte)paramObj;
                        } else {
                            fieldValue = (byte[])paramObj;
                        }
                    } else {
                        // No value at all writes tag.size zero bytes.
                        fieldValue = new byte[tag.size];
                    }

                    putPadded(byteBuffer, fieldValue, tag.size);
                }

                // The parameter index advances only when the value came from a parameter, not from
                // a container field.
                if (objValue == null) {
                    i++;
                }
                break;
            // S0 writes a 2-byte length equal to the byte count plus one, then the bytes and a
            // zero terminator. For example, "abc" gives 0x0004 'a' 'b' 'c' 0x00, 6 bytes in all.
            // Sn writes exactly n bytes.
            case 'S':
                String stringValue;

                if (objValue != null) {
                    stringValue = (String)(tag.getFieldValue(objValue));
                } else {
                    stringValue = (String)paramObj;
                }

                int fieldSize;

                byte[] valueBytes = null;

                // A null string has no bytes, so a fixed field is zero-filled below.
                try {
                    if (stringValue != null) valueBytes = stringValue.getBytes(this.encoding);
                } catch (UnsupportedEncodingException badenc) {
                    // Only reached with a non-null string, because a null string never enters
                    // getBytes.
                    valueBytes = stringValue.getBytes();
                }

                if (tag.size == 0) {
                    // A null container field still passes this check and is written as a zero
                    // length with no bytes.
                    if (paramObj == null && objValue == null) {
                        throw new FormatException(
                                "Object to be serialized is null but the format contains Variable String field.");
                    } else {
                        if (valueBytes != null) {
                            fieldSize = valueBytes.length + 1;
                        } else {
                            fieldSize = 0;
                        }

                        if (byteBuffer != null) {
                            byteBuffer.putShort((short)fieldSize);
                        }

                        totalLength += fieldSize + 2;
                    }
                } else {
                    // In a fixed field, a string of exactly n bytes fills it with no terminator.
                    fieldSize = tag.size;
                    totalLength += fieldSize;
                }

                if (byteBuffer != null) {
                    if (valueBytes != null) {
                        int valueSize = valueBytes.length;
                        // Longer strings are cut to fieldSize bytes, dropping any terminator.
                        if (valueSize >= fieldSize) {
                            // String object is larger than field size defined
                            // in format, cut.
                            byteBuffer.put(valueBytes, 0, fieldSize);
                        } else {
                            byteBuffer.put(valueBytes);

                            // Padding the string field with empty character if
                            // the
                            // string length is smaller than the size defined
                            // in format.
                            for (j = 0; j < (fieldSize - valueSize); j++) {
                                byteBuffer.put((byte)0);
                            }
                        }
                    } else {
                        // A null value still fills the declared width with zeros.
                        for (j = 0; j < fieldSize; j++) {
                            byteBuffer.put((byte)0);
                        }
                    }
                }

                if (objValue == null) {
                    i++;
                }

                break;
            // The whole nested object is written by the tag's sub-format, and its returned length
            // is added.
            case 'O':
                if (paramObj == null && objValue == null) {
                    throw new FormatException(
                            "Object to be serialized is null but the format contains Object field.");
                }

                Object obj = null;
                if (objValue != null) {
                    obj = tag.getFieldValue(objValue);
                } else {
                    obj = paramObj;
                }

                totalLength += tag.subMatcher.serialize(byteBuffer, obj);

                // When this object was itself the current parameter, consuming it ends here: the
                // container is cleared and the index advances. A nested object taken from an
                // enclosing container leaves that container active.
                if (isObjInput) {
                    objValue = null;
                    i++;
                }
                break;
            // Writes a length prefix of tag.size bytes (2 gives a short, otherwise an int), then
            // that many data bytes. From a container, the field's byte[] and its full length are
            // used. From parameters, the bytes or a ByteSource are followed by an Integer length
            // parameter.
            case 'V':
                if (paramObj == null && objValue == null) {
                    throw new FormatException(
                            "Object to be serialized is null but the format contains Variable Size field.");
                }

                if (objValue != null) {
                    fieldValue = (byte[])(tag.getFieldValue(objValue));

                    fieldSize = fieldValue.length;
                } else {
                    if (paramObj instanceof ByteSource) {
                        fieldValue = ((ByteSource)paramObj).toBytes();
                    } else {
                        fieldValue = (byte[])paramObj;
                    }

                    // The length is the next parameter, so V2 given (a 10-byte array, 6) writes
                    // 0x0006 and the first 6 bytes, 8 bytes in total.
                    fieldSize = (Integer)(paramObjs[i + 1]);
                }

                totalLength += fieldSize + tag.size;

                if (byteBuffer != null) {
                    if (tag.size == 2) {
                        byteBuffer.putShort((short)fieldSize);
                    } else {
                        byteBuffer.putInt(fieldSize);
                    }

                    // A length larger than the array zero-pads, for example 12 given 10 bytes.
                    putPadded(byteBuffer, fieldValue, fieldSize);
                }

                if (objValue == null) {
                    i++;
                    // Two parameters are consumed: the data and its length.
                    i++;
                }

                break;
            // Writes tag.size zero bytes and consumes no parameter.
            case 'X':
                totalLength += tag.size;

                if (byteBuffer != null) {
                    for (j = 0; j < tag.size; j++) {
                        byteBuffer.put((byte)0);
                    }
                }

                break;
            // The integer width comes from tag.size. Narrowing keeps the low bytes, so Integer
            // 70000 (0x11170) in I2 writes 0x1170. Widening sign-extends, so Short -1 in I4 writes
            // 0xFFFFFFFF.
            case 'I':
            case 'R':
                totalLength += tag.size;

                if (byteBuffer != null) {
                    Object fieldObj = null;
                    if (objValue != null) {
                        fieldObj = tag.getFieldValue(objValue);
                    } else if (paramObj != null) {
                        fieldObj = paramObj;
                    }

                    // Only Long, Integer and Short are accepted; a Byte or any other class throws.
                    if (fieldObj != null) {
                        if (fieldObj.getClass() == Long.class) {
                            long value = (Long)fieldObj;

                            if (tag.size == 8) {
                                byteBuffer.putLong(value);
                            } else if (tag.size == 4) {
                                byteBuffer.putInt((int)value);
                            } else if (tag.size == 2) {
                                byteBuffer.putShort((short)value);
                            }

                        } else if (fieldObj.getClass() == Integer.class) {
                            int value = (Integer)fieldObj;

                            if (tag.size == 8) {
                                byteBuffer.putLong(value);
                            } else if (tag.size == 4) {
                                byteBuffer.putInt(value);
                            } else if (tag.size == 2) {
                                byteBuffer.putShort((short)value);
                            }
                        } else if (fieldObj.getClass() == Short.class) {
                            short value = (Short)fieldObj;

                            if (tag.size == 8) {
                                byteBuffer.putLong(value);
                            } else if (tag.size == 4) {
                                byteBuffer.putInt(value);
                            } else if (tag.size == 2) {
                                byteBuffer.putShort(value);
                            }
                        } else {
                            throw new FormatException("Expecting short, integer or long.");
                        }
                    } else {
                        // A missing value becomes zeros of the field width.
                        for (j = 0; j < tag.size; j++) {
                            byteBuffer.put((byte)0);
                        }
                    }
                }

                if (objValue == null) {
                    i++;
                }
                break;
            // 'B' and anything else unhandled write nothing and consume no parameter.
            default:
                break;

            }
        }

        return totalLength;
    }

    /**
     * Build a data package with provided message command and arguments.
     *
     * @param command
     *            message command
     * @param paramObjs
     *            parameter objects
     * @return the data package instance if built successfully or null if error occurred
     */
    public Packet buildPacket(int command, Object... paramObjs) {
        // The lock keeps other synchronized passes from moving the tag cursor between measuring
        // and writing. A FormatException is logged and gives null; other runtime exceptions
        // propagate.
        Packet packet = null;
        try {
            synchronized(this) {
                int totalLength;
                totalLength = serializeWithHeader(null, command, paramObjs);

                // The exact size from the measuring pass leaves no unused tail, and the
                // zero-initialized array supplies the bytes that array padding skips over.
                byte[] msgData = new byte[totalLength];
                ByteBuffer byteBuffer = ByteBuffer.wrap(msgData);

                serializeWithHeader(byteBuffer, command, paramObjs);
                packet = new Packet(msgData, totalLength);
            }
        } catch (FormatException e) {
            e.printStackTrace();
            ErrorLog.error(getClass(), "Unexpected error happened when generating data package: {}.", e.getMessage());
        }

        return packet;
    }

    /**
     * Largest payload per chunk. The first chunk also carries the length prefix on top of this.
     */
    private static final int SESSION_MSG_UNIT_SIZE = 1024;
    /**
     * Send a data buffer. If it was larger than SESSION_MSG_UNIT_SIZE, it will be separated into several parts and be transmitted.
     *
     * @param sender
     *            the packet sender
     * @param cmd
     *            message command
     * @param buffer
     *            the byte array buffer
     * @param beginPoint
     *            The beginning position of the data buffer to be transmitted.
     * @param length
     *            the length to be transmitted
     * @return result code
     */
    public static ResultCode sendChunked(PacketSender sender, int cmd, byte[] buffer, int beginPoint, int length) {
        // Splits buffer[beginPoint, beginPoint+length) into chunks of at most 1024 bytes, each
        // built as an "I2V2" packet holding an index and a length-prefixed chunk. For length 2500
        // the chunks carry 1028 (with the 4-byte total-length prefix), 1024 and 452 bytes, with
        // indices 0, 1 and then nextCounter(2). Zero length sends nothing and returns SUCCESS.
        int position = beginPoint;
        boolean end = false;
        PacketFormat messageFormat = MessageFactory.create("I2V2");
        int unitLength;
        int bufLength = 0;
        byte[] chunk;
        // len is the number of bytes not yet sent; length - len gives the progress offset reported
        // to the sender.
        int len = length;
        PacketAttr attr = sender.getPacketAttr();
        short packetIdx = 0;
        while (len > 0) {
            if (len > SESSION_MSG_UNIT_SIZE) {
                unitLength = SESSION_MSG_UNIT_SIZE;
            } else {
                unitLength = len;
                end = true;
            }

            bufLength = unitLength;
            // Only the first chunk grows by 4 bytes, to hold the total length as a big-endian int.
            if (packetIdx == 0) {
                bufLength += 4;
                //first packet, should append 4 byte length info before buffer
                chunk = new byte[bufLength];
                ByteBuffer bb = ByteBuffer.wrap(chunk);
                bb.putInt(length);
                bb.put(buffer, position, unitLength);
            } else {
                // Later chunks are plain copies of their slice of the buffer.
                chunk = Arrays.copyOfRange(buffer, position, position + unitLength);
            }
            if (end) {
                // Only the final chunk's index is replaced, through the packet attributes'
                // counter; the cast keeps it a short.
                packetIdx = (short)attr.nextCounter(packetIdx);
            }

            try {
                // Arguments line up with "I2V2": the index boxed as a Short, then the chunk and
                // its Integer length.
                Packet packet = messageFormat.buildPacket(cmd, packetIdx, chunk, bufLength);

                // buildPacket returns null after a FormatException, which is reported here as
                // FAIL.
                if (packet == null) {
                    throw new IOException("Create message packet error");
                }

                // Progress runs 0, 1024, 2048 in the example above. Any result other than SUCCESS
                // stops the loop, and the remaining data is not sent.
                ResultCode result = sender.send(packet, packetIdx, length - len, bufLength, length);
                if (result != ResultCode.SUCCESS) {
                    return result;
                }
            } catch (IOException ex) {
                ex.printStackTrace();

                return ResultCode.FAIL;
            }

            if (end) {
                return ResultCode.SUCCESS;
            }

            len -= unitLength;
            position += unitLength;
            packetIdx++;
            // The index stops at Short.MAX_VALUE, allowing at most 32767 chunks, about 32767 ×
            // 1024 bytes.
            if (packetIdx >= Short.MAX_VALUE) {
                break;
            }
        }

        // Data left after the last chunk index was not sent.
        return len > 0 ? ResultCode.FAIL : ResultCode.SUCCESS;
    }

    /**
     * Keeps reading until dstBytes is full and returns its length, or -1 on end of stream, a
     * zero-length read or an IOException. An empty array returns 0 without reading.
     */
    private static int readFully(InputStream input, byte[] dstBytes) {
        int totalReadLength = 0;
        int readLength;
        int remainingReadLength = dstBytes.length;
        try {
            while (remainingReadLength > 0) {
                readLength = input.read(dstBytes, totalReadLength, remainingReadLength);

                if (readLength <= 0) {
                    return -1;
                }

                totalReadLength += readLength;
                remainingReadLength -= readLength;
            }
        } catch (IOException e) {
            e.printStackTrace();

            return -1;
        }

        return dstBytes.length;
    }

    /**
     * Streams streamLength bytes in chunks of at most 1024, using the serialization format given
     * by the packet attributes. Each chunk is built from (sequence, chunk bytes, chunk length),
     * and the final sequence number is replaced through nextCounter. A zero length returns SUCCESS
     * without reading.
     */
    public static ResultCode sendStream(PacketSender sender, int cmd, InputStream inputStream, long streamLength) {
        int sequence;
        int expectedReadLength;
        byte[] tmpBuf;
        byte[] sendBuf = null;
        boolean end = false;
        int remainingData;
        Packet packet;

        long remainingSize = streamLength;

        PacketAttr attr = sender.getPacketAttr();
        // The format string comes from the packet attributes, so its tags must accept an Integer
        // sequence, the bytes and an Integer length, in that order.
        PacketFormat messageFormat = MessageFactory.create(attr.getSerializationFormat());

        //The counter for the packet.
        sequence = 0;

        while (remainingSize > 0) {
            if (remainingSize > SESSION_MSG_UNIT_SIZE) {
                expectedReadLength = SESSION_MSG_UNIT_SIZE;
            } else {
                expectedReadLength = (int)remainingSize;
                end = true;
            }

            tmpBuf = new byte[expectedReadLength];
            // A short or failed read returns FAIL; chunks already sent stay sent.
            if (readFully(inputStream, tmpBuf) != expectedReadLength) {
                return ResultCode.FAIL;
            }


            remainingData = expectedReadLength;
            sendBuf = tmpBuf;
            // The first chunk grows by getTotalLengthByteCount() bytes and starts with
            // streamLength written as an 8-byte long. A count below 8 makes putLong overflow the
            // buffer.
            if (sequence == 0) {
                //first packet, should append the total length before buffer
                remainingData += attr.getTotalLengthByteCount();
                sendBuf = new byte[remainingData];
                ByteBuffer bb = ByteBuffer.wrap(sendBuf);
                bb.putLong(streamLength);
                bb.put(tmpBuf);
            }

            if (end) {
                sequence = attr.nextCounter(sequence);
            }

            try {
                packet = messageFormat.buildPacket(cmd, sequence, sendBuf, remainingData);

                if (packet == null) {
                    throw new IOException("Create message packet error");
                }

                // The progress offset is the number of stream bytes already sent; the first chunk
                // reports 0.
                ResultCode result = sender.send(packet, sequence, streamLength - remainingSize, remainingData, streamLength);
                if (result != ResultCode.SUCCESS) {
                    return result;
                }
            } catch (IOException ex) {
                ex.printStackTrace();

                return ResultCode.FAIL;
            }

            if (end) {
                return ResultCode.SUCCESS;
            }

            remainingSize -= expectedReadLength;

            sequence++;

            // Stops once the sequence reaches the attribute limit, so data beyond that limit makes
            // the method return FAIL.
            if (sequence >= attr.getMaxPacketCount()) {
                break;
            }
        }

        // Data left after the last sequence number was not sent.
        return remainingSize > 0 ? ResultCode.FAIL : ResultCode.SUCCESS;
    }

    /**
     * Format and transmit the data package with provided message command and arguments
     *
     * @param sender
     *            the packet sender
     * @param command
     *            message command
     * @param paramObjs
     *            parameter objects
     * @return result code of the transmission, or FAIL if the data package could not be generated
     */
    public ResultCode send(PacketSender sender, int command, Object... paramObjs) {
        // Serializes with the 2-byte command header, then passes sendChunked everything after it
        // (offset 2, length total - 2), so the command appears only in each chunk's own header.
        // The lock is held until the transmission finishes.
        try {
            synchronized(this) {
                int totalLength;
                totalLength = serializeWithHeader(null, command, paramObjs);
                byte[] msgData = new byte[totalLength];
                ByteBuffer byteBuffer = ByteBuffer.wrap(msgData);

                serializeWithHeader(byteBuffer, command, paramObjs);

                return sendChunked(sender, command, msgData, 2, totalLength - 2);
            }
        } catch (FormatException e) {
            e.printStackTrace();
            ErrorLog.error(getClass(), "Unexpected error happened when generating data package: {}.", e.getMessage());
        }

        // Reached only after a FormatException.
        return ResultCode.FAIL;
    }

    /**
     * Builds a new instance from the format string through MessageFactory on every call.
     */
    public static Packet buildPacket(String format, int command, Object... paramObjs) {
        PacketFormat newMatcher = MessageFactory.create(format);
        return newMatcher.buildPacket(command, paramObjs);
    }

    /**
     * Creates a new container when createPerParse is set or none exists yet. The class needs an
     * accessible no-argument constructor; instantiation failures, including a class that is not an
     * AppContext, surface as FormatException.
     */
    public synchronized AppContext parse(Packet packet) throws FormatException {
        if (this.createPerParse || container == null) {
            if (containerClass == null) {
                throw new FormatException("No container class defined.");
            } else {
                try {
                    this.container = (AppContext) containerClass.newInstance();
                } catch (Exception ex) {
                    throw new FormatException("Cannot create instance of class "
                            + containerClass.getName() + ".");
                }
            }
        }

        // The packet's length acts as the read limit, so bytes past it in the data array are
        // ignored.
        return parse(packet.getData(), packet.getLength(), container);
    }

    public Class<?> getContainerClass() {
        return containerClass;
    }

    /**
     * On the first call for an instance without a container class, adopts this container as the
     * instance's own, takes its class and recompiles the tags so that named fields resolve. Later
     * calls fill the given container without replacing the stored one.
     */
    public synchronized AppContext parse(byte[] msgData, int limit, AppContext container) throws FormatException {
        if (this.containerClass == null) {
            tags.clear();
            this.container = container;
            this.containerClass = container.getClass();

            parseFormat();
        }

        // The passed container, not the stored one, receives the values and is returned.
        parse(msgData, limit, new ContainerSink(container));

        return container;
    }

    public AppContext parse(byte[] msgData, int limit) throws FormatException {
        return parse(msgData, limit, container);
    }

    /**
     * Values arrive in order of reading. 'X' tags produce no value, so the tag count is an upper
     * bound on how many slots are filled.
     */
    public Object[] parseToArray(byte[] msgData, int limit) throws FormatException {
        ValueCollector valueCollector = new ValueCollector(getTagCount());

        parse(msgData, limit, valueCollector);

        return valueCollector.getParsed();
    }

    /**
     * Parse byte array data into field objects.
     *
     * @param msgData
     *            byte array buffer
     * @param limit
     *            the upper limit of the data buffer array
     * @param sink
     *            field value sink
     * @return position that the data has been parsed.
     * @throws FormatException
     *             exception if data format mismatched.
     */
    public int parse(byte[] msgData, int limit, FieldSink sink) throws FormatException {
        // Wrapping from offset 0 keeps buffer positions equal to array indices, which the 'B' and
        // 'S' branches rely on when reading the backing array directly.
        ByteBuffer byteBuffer = ByteBuffer.wrap(msgData);

        // The limit only ever shrinks the readable range; a limit at or beyond the array length
        // leaves the whole array readable.
        if (limit < msgData.length) {
            byteBuffer.limit(limit);
        }

        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(0);

        if (!headerless) {
            // The skipped 2 bytes still count in the returned position.
            byteBuffer.getShort();//Just skip command.
        }

        return parse(byteBuffer, sink);
    }

    /**
     * Parse byte array data into field objects.
     *
     * @param byteBuffer
     *            byte array buffer
     * @param sink
     *            field value sink
     * @return position that the data has been parsed.
     * @throws FormatException
     *             exception if data format mismatched.
     */
    public synchronized int parse(ByteBuffer byteBuffer, FieldSink sink) throws FormatException {
        // Reads one value per tag from the current position and hands it to the sink with a
        // running index that counts only delivered values. Running short of data logs a warning
        // and stops without an exception, so callers see fewer values. Any exception, including
        // one from the sink or from creating elements, is rethrown as FormatException.
        boolean end = false;
        int fieldIndex = 0;
        try {
            FormatTag tag;
            for (tag = firstTag(); tag != null; tag = nextTag()) {
                int elementCount;
                switch (tag.type) {
                case 'A':
                    // An is a fixed count; A0 reads a 2-byte count from the data.
                    if (tag.size != 0) {
                        elementCount = tag.size;
                    } else {
                        if (byteBuffer.remaining() < 2) {
                            end = true;

                            // Only this warning can be silenced per command.
                            if (!SdkConnection.isTraceIgnored(command)) {
                                logger.warn("Insufficient array length to parse field \"{}\", class:{}, cmd:{}, remoteIP:{}",
                                        tag.fieldName,
                                        containerClass != null ? containerClass.getName() : "[]",
                                        command != null ? String.format("0x%X", command) : "[]",
                                        remoteIp != null ? remoteIp : "[]");
                            }

                            break;
                        }

                        // getShort is signed, so counts above 32767 come out negative and are
                        // rejected below.
                        elementCount = byteBuffer.getShort();

                        // A coarse bound that assumes at least one byte per element; for example,
                        // a count of 5 with 3 bytes left stops parsing.
                        if (elementCount < 0 || elementCount > byteBuffer.remaining()) {
                            end = true;

                            logger.warn("Insufficient array data to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);

                            break;
                        }
                    }

                    // Without a sub-format the elements cannot be read, so parsing stops. The
                    // warning appears only when elements were expected.
                    if (tag.subMatcher == null) {
                        end = true;

                        if (elementCount > 0) {
                            logger.warn("Undefined array field definition of \"{}\"", tag.fieldName);
                        }

                        break;
                    }

                    // The element type is the sub-format's container class, which is null when
                    // that sub-format was built without a class.
                    Class<?> elementClass = tag.subMatcher.getContainerClass();
                    if (elementClass == null) {
                        end = true;

                        if (elementCount > 0) {
                            logger.warn("Undefined array field definition of \"{}\"", tag.fieldName);
                        }

                        break;
                    }

                    Object arrayObj = Array.newInstance(elementClass, elementCount);
                    Object element;
                    for (int j = 0; j < elementCount; j++) {
                        element = null;

                        // Primitive and array element types are read as a single value through
                        // ValueHolder. Other types are instantiated with their no-argument
                        // constructor and filled field by field.
                        if (elementClass.isPrimitive() || elementClass.isArray()) {
                            ValueHolder valueSetter = new ValueHolder();
                            // The sub-format reads from the same buffer, so the shared position
                            // advances past each element.
                            tag.subMatcher.parse(byteBuffer, valueSetter);

                            element = valueSetter.getValue();
                        } else {
                            element = elementClass.newInstance();
                            ContainerSink containerSetter = new ContainerSink(element);

                            tag.subMatcher.parse(byteBuffer, containerSetter);
                        }

                        // For primitive element arrays, Array.set unboxes the value.
                        Array.set(arrayObj, j, element);
                    }
                    sink.setField(tag, fieldIndex++, arrayObj);

                    break;
                // The size (or, for B0, a 2-byte value read from the data) is the width of the
                // length field that follows. For example, B2 over 0x0003 'a' 'b' 'c' yields 3
                // bytes.
                case 'B':
                    if(tag.size != 0) {
                        elementCount = tag.size;
                    } else {
                        if (byteBuffer.remaining() < 2) {
                            end = true;

                            logger.warn("Insufficient 'B' data length to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);

                            break;
                        }

                        elementCount = byteBuffer.getShort();
                    }

                    // Only widths 2 and 4 read a length; any other width leaves dataLength 0,
                    // which gives an empty array.
                    if ((elementCount == 2 || elementCount == 4) && byteBuffer.remaining() < elementCount) {
                        end = true;

                        logger.warn("Insufficient 'B' data length to parse field \"{}\" remoteIP : {} Command : {}",
                                tag.fieldName, remoteIp, command);

                        break;
                    }

                    int dataLength = 0;
                    if(elementCount == 2) {
                        dataLength = byteBuffer.getShort();
                    } else if(elementCount == 4) {
                        dataLength = byteBuffer.getInt();
                    }

                    // A negative signed length or one beyond the remaining bytes stops parsing.
                    if (dataLength < 0 || dataLength > byteBuffer.remaining()) {
                        end = true;

                        logger.warn("Insufficient 'B' data to parse field \"{}\" remoteIP : {} Command : {}",
                                tag.fieldName, remoteIp, command);

                        break;
                    }

                    int offset = byteBuffer.position();
                    // Copies straight from the backing array at the current position, which works
                    // because positions equal array indices here.
                    byte[] byteArrayObj = Arrays.copyOfRange(byteBuffer.array(), offset, offset + dataLength);

                    sink.setField(tag, fieldIndex++, byteArrayObj);

                    // The copy leaves the position unchanged, so it is advanced by hand.
                    byteBuffer.position(byteBuffer.position() + dataLength);

                    break;
                case 'D':
                    if (byteBuffer.remaining() < tag.size) {
                        end = true;
                        logger.warn("Insufficient data to parse field \"{}\" remoteIP : {} Command : {}",
                                tag.fieldName, remoteIp, command);

                        break;
                    } else if (tag.size == 1) {
                        byte valueData = byteBuffer.get();

                        sink.setField(tag, fieldIndex++, valueData);
                    } else {
                        byte[] byteArray = new byte[tag.size];

                        byteBuffer.get(byteArray, 0, tag.size);
                        sink.setField(tag, fieldIndex++, byteArray);
                    }

                    break;
                // 'R' falls through to 'I' with end already set. Only a zero value clears it, so
                // R4 reading 0 continues, while R4 reading 5 delivers 5 and then stops. For 'I',
                // end starts false and stays false.
                case 'R':
                    end = true;//A reserved field ends parsing unless its value is zero.
                case 'I':
                    if (tag.size == 2) {
                        if (byteBuffer.remaining() < 2) {
                            end = true;

                            logger.warn("Insufficient data of type 'short' to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);
                        } else {
                            short intValue = byteBuffer.getShort();
                            sink.setField(tag, fieldIndex++, intValue);

                            //ignore parsing of remaining fields if ret is not zero.
                            if (intValue == 0) {
                                end = false;
                            }
                        }
                    } else if (tag.size == 4) {
                        if (byteBuffer.remaining() < 4) {
                            end = true;
                            // The warning is skipped for fields named "derbyport" and "st200";
                            // parsing still stops.
                            if (!"derbyport".equals(tag.fieldName) && !"st200".equals(tag.fieldName)) {
                                logger.warn(
                                        "Insufficient data of type 'integer' to parse field \"{}\" remoteIP : {} Command : {}",
                                        tag.fieldName, remoteIp, command);
                            }
                        } else {
                            int intValue = byteBuffer.getInt();
                            sink.setField(tag, fieldIndex++, intValue);

                            //ignore parsing of remaining fields if ret is not zero.
                            if (intValue == 0) {
                                end = false;
                            }
                        }

                    } else if(tag.size == 8) {
                        if (byteBuffer.remaining() < 8) {
                            end = true;

                            logger.warn("Insufficient data of type 'long' to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);
                        } else {
                            long longValue = byteBuffer.getLong();
                            sink.setField(tag, fieldIndex++, longValue);

                            //ignore parsing of remaining fields if ret is not zero.
                            if (longValue == 0) {
                                end = false;
                            }
                        }
                    } else {
                        // Other widths throw, and the catch-all rewraps the exception.
                        throw new FormatException("Data length following 'I'/'R' must be 2, 4 or 8.");
                    }

                    break;
                // Sn has a fixed width; S0 reads a 2-byte width from the data. Decoding stops at
                // the first zero within the width, but the position always advances by the full
                // width. For example, S8 over "ab" and six zeros gives "ab" and consumes 8 bytes.
                case 'S':
                    if(tag.size != 0) {
                        elementCount = tag.size;
                    } else {
                        if (byteBuffer.remaining() < 2) {
                            end = true;

                            logger.warn("Insufficient string length to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);

                            break;
                        }

                        elementCount = byteBuffer.getShort();
                    }

                    if (elementCount < 0 || elementCount > byteBuffer.remaining()) {
                        end = true;

                        logger.warn("Insufficient String data to parse field \"{}\" remoteIP : {} Command : {}",
                                tag.fieldName, remoteIp, command);

                        break;
                    }

                    // Scans the backing array directly, relying on positions equal to array
                    // indices; the scan is bounded by elementCount, which was checked against the
                    // remaining bytes.
                    byte[] byteArray = byteBuffer.array();
                    int temp = byteBuffer.position();
                    int dataLen = 0;

                    while (dataLen < elementCount) {
                        if (byteArray[temp + dataLen] == 0) {
                            break;//Terminates the string when meets null terminator
                        } else {
                            dataLen++;
                        }
                    }
                    
                    // Decoding uses the configured encoding name; an unsupported name ends up as
                    // FormatException.
                    String textObj = new String(Arrays.copyOfRange(byteArray, temp, temp + dataLen), this.encoding);

                    sink.setField(tag, fieldIndex++, textObj);
                    byteBuffer.position(byteBuffer.position() + elementCount);

                    break;
                // V2 and V4 read a signed length prefix of that width, then that many bytes; any
                // other size throws.
                case 'V':
                    if (tag.size == 2) {
                        if (byteBuffer.remaining() < 2) {
                            end = true;
                            logger.warn("Insufficient data of vardata length2 to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);

                            break;
                        }

                        dataLength = byteBuffer.getShort();
                    } else if (tag.size == 4) {
                        if (byteBuffer.remaining() < 4) {
                            end = true;
                            logger.warn("Insufficient data of vardata length4 to parse field \"{}\" remoteIP : {} Command : {}",
                                    tag.fieldName, remoteIp, command);

                            break;
                        }

                        dataLength = byteBuffer.getInt();
                    } else {
                        throw new FormatException("Data length following 'V' must be 2 or 4.");
                    }

                    // A negative length or one past the limit stops parsing before any bytes are
                    // read.
                    if (dataLength < 0 || dataLength > byteBuffer.remaining()) {
                        end = true;

                        logger.warn("Insufficient data to parse field \"{}\" remoteIP : {} Command : {}",
                                tag.fieldName, remoteIp, command);

                        break;
                    }

                    ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(byteBuffer.array(),
                            byteBuffer.position(), dataLength);

                    // Moves the position past the data before the value is delivered.
                    byteBuffer.position(byteBuffer.position() + dataLength);

                    sink.setField(tag, fieldIndex++, arrayBuffer.asArray());

                    break;
                // 'X' skips bytes without delivering a value or using a field index.
                case 'X':
                    if (byteBuffer.remaining() < tag.size) {
                        end = true;

                        logger.warn("Insufficient skip data to parse.");

                        break;
                    }

                    byteBuffer.position(byteBuffer.position() + tag.size);
                    break;
                default:
                    // Any other tag type reaching this switch, including 'O', ends parsing at this
                    // point.
                    end = true;
                    break;
                }

                if (end) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Every exception raised while parsing is reported with this message, whatever its
            // actual cause.
            throw new FormatException(ex, "Insufficient data than expected.");
        }

        // The returned position counts from the start of the array, including any skipped 2-byte
        // header.
        return byteBuffer.position();
    }

    public AppContext getContainer() {
        // Returns the stored container: the one created by the last parse(Packet), or the one set
        // or adopted earlier.
        return this.container;
    }

    /**
     * Replaces the container and its class without recompiling the tags, so named tags keep the
     * class they were compiled against. createPerParse is left unchanged.
     */
    public void setContainer(AppContext container) {
        this.container = container;
        this.containerClass = container.getClass();
    }

    /**
     * Returns the same class as getContainerClass.
     */
    public Class<?> getParamClass() {
        return this.containerClass;
    }
}
