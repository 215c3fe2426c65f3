/*
 * Holds one device's stored settings (address, ports, connection type, permission, credentials,
 * options JSON, linked id) and its runtime state (power bits, stream selection, connection status,
 * favorite). Settings arrive through the full constructor, the setters, setDatabyKeyPair from
 * key/value pairs, or copyFrom. Derived values are computed on each call from the current fields:
 * a packed type-and-status word, a stream flag byte, the video size read from options, and the
 * address and linked id as bytes. Static helpers create, check and convert the prefixed id
 * strings. Getters marked @JsonIgnore are kept out of Jackson's JSON mapping.
 */
package app.camera;

import util.HexCodec;
import util.OptionsParser;

import device.ConnectionStatus;
import device.DeviceBase;
import device.Permissioned;
import device.StreamFlags;

import props.ParamMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CameraDevice extends DeviceBase implements Permissioned {
	public static final String PREFIX_DIRECT = "F00";
	public static final String PREFIX_LINKED = "F02";
	public static final String PREFIX_SECONDARY = "F03";
	public static final String PREFIX_AUTH = "F04";
	
	public static final int TYPE_DIRECT = 1;
	public static final int TYPE_LINKED = 3;
	public static final int TYPE_AUTH = 4;
	
	public static final int VALUE_2 = 2;
	public static final int VALUE_3 = 3;
	public static final int VALUE_4 = 4;
	public static final int VALUE_5 = 5;
	public static final int VALUE_6 = 6;
	public static final int VALUE_7 = 7;
	public static final int VALUE_8 = 8;
	public static final int VALUE_9 = 9;
	public static final int VALUE_10 =10;

	
	/**
	 * Starts at a random value and is incremented by each generateId call, so the low bits of
	 * generated ids vary between runs.
	 */
	private static int idSeed = new Random().nextInt();
	
	private int type = TYPE_DIRECT;
	private byte perm = 2; 
	private String ip = "";
	private int port;
	private int port2;
	private int conType = 2;
	private String options = "{\"VideoWidth\":1920,\"VideoHeight\":1080}";
	private String authUser = "";
	private String authPsw = "";
	private String linkTxId = "";
	private int locId;


	/**
	 * Bit field; only bit 0x0040 (power) is read or written here.
	 */
	private int status = 0;
	private byte activePerm;
	/**
	 * Stream flag byte that getAltStreams and getAltDesc hand to StreamFlags.
	 */
	protected byte streams = 0x03;
	protected byte video1Select;
	
	protected ConnectionStatus connStatus = new ConnectionStatus();
	private boolean favorite = false;
	private String txName = "";
	private String modelName = "";

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public CameraDevice() {
		super();
	}
	
	public CameraDevice(String id, String name, String desc, int type, byte perm,
			String ip, int port, int port2, int conType, String options, 
			String authUser, String authPsw, int locId, String modelName) {
		super(id, name, desc);
		this.type = type;
		this.perm = perm;
		this.ip = ip;
		this.port = port;
		this.port2 = port2;
		this.conType = conType;
		this.options = options;
		this.authUser = authUser;
		this.authPsw = authPsw;
		this.locId = locId;
		this.modelName = modelName;
	}

	public static String generateId(int type) {
		// currently using (time stamp + counter) as long ID
		long v = (new Date().getTime()<<32) + idSeed++; 
		String s = String.format("%013X", v);
		if (s.length() > 13) 
			s = s.substring(s.length()-13);
		if (type == TYPE_DIRECT)
			return PREFIX_DIRECT + s;
		else if (type == TYPE_LINKED)
			return PREFIX_LINKED + s;
		else if (type == TYPE_AUTH)
			return PREFIX_AUTH + s;
		else {
			// Any type other than the three handled gets an empty string, not an exception.
			System.err.println(" !!! error type to generate VMCN id :" + type);
			return "";
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	@JsonIgnore
	public boolean isPowerOn() {
		return (getStatus() & 0x0040) != 0;
	}
	
	@JsonIgnore
	public void setPowerStatus(int pwr)	{
		// Only 1 sets the power bit; every other value, including 2 or -1, clears it.
		if (pwr == 1)
			status |= 0x0040;
		else
			status &= (~0x0040);
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	@Override
	public byte getPerm() {
		return perm;
	}
	public void setPerm(byte perm) {
		this.perm = perm;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getPort2() {
		return port2;
	}
	public void setPort2(int port2) {
		this.port2 = port2;
	}
	public int getConType() {
		return conType;
	}
	
	@JsonIgnore
	public byte getByteConType() {
		// Narrowing cast: values above 127 wrap, so 200 becomes -56.
		return (byte)conType;
	}
	
	public void setConType(int conType) {
		this.conType = conType;
	}
	public String getOpt() {
		return options;
	}
	public void setOpt(String opt) {
		this.options = opt;
	}
	public String getAuthUser() {
		return authUser;
	}
	public void setAuthUser(String authUser) {
		this.authUser = authUser.trim();
	}
	public String getAuthPsw() {
		return authPsw;
	}
	public void setAuthPsw(String authPsw) {
		this.authPsw = authPsw;
	}
	public String getLinkTxId() {
		return linkTxId;
	}
	public void setLinkTxId(String linkTxId) {
		this.linkTxId = linkTxId;
	}
	
	@JsonIgnore
	public void setTxName(String txName) {
		this.txName = txName;
	}
	
	public int getLocID() {
		return locId;
	}
	
	public void setLocID(int locId) {
		this.locId = locId;
	}

	public CameraDevice copy() {
		CameraDevice vmcn = new CameraDevice();
		vmcn.setId(getId());
		vmcn.setDescription(getDescription());
		vmcn.setName(getName());
		vmcn.type = type;
		vmcn.perm = perm;
		vmcn.ip = ip;
		vmcn.port = port;
		vmcn.port2 = port2;
		vmcn.conType = conType;
		vmcn.options = options;
		vmcn.authUser = authUser;
		vmcn.authPsw = authPsw;
		vmcn.linkTxId = linkTxId;
		vmcn.locId = locId;
		vmcn.status = status;
		vmcn.activePerm = activePerm;
		vmcn.streams = streams;
		vmcn.video1Select = video1Select;
		// A new ConnectionStatus is built from this one so the two devices do not hold the same
		// reference. All other fields are primitives or immutable strings.
		vmcn.connStatus = new ConnectionStatus(connStatus);
		vmcn.favorite = favorite;
		vmcn.txName = txName;
		vmcn.modelName = modelName;
		return vmcn;
	}
	
	// copies the editable fields; which ones depends on this device's type
	public void copyFrom(CameraDevice vmcn) {
		// Name, description, location, ip and port are copied for every type. Status, streams,
		// favorite and txName are never copied. For a type outside the three branches, only these
		// five common fields change.
		setName(vmcn.getName());
		setDescription(vmcn.getDescription());
		setLocID(vmcn.getLocID());
		setIp(vmcn.getIp());
		setPort(vmcn.getPort());
		if (type == CameraDevice.TYPE_DIRECT) {
			setPerm(vmcn.getPerm());
			setConType(vmcn.getConType());
			setOpt(vmcn.getOpt());
		} else if (type == CameraDevice.TYPE_LINKED) {
			setPort2(vmcn.getPort2());
			setLinkTxId(vmcn.getLinkTxId());
			setAuthUser(vmcn.getAuthUser());
			setAuthPsw(vmcn.getAuthPsw());
		} else if (type == CameraDevice.TYPE_AUTH) {
			setOpt(vmcn.getOpt());
			setAuthUser(vmcn.getAuthUser());
			setAuthPsw(vmcn.getAuthPsw());
		}
	}

	public void setDatabyKeyPair(ParamMap kv) {
		for (Map.Entry<String, String> entry : kv.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Keys match case-insensitively. Only these nine keys are handled, so port2, linkTxId
			// and options cannot be set this way.
			if (key.equalsIgnoreCase("name")) {
				setName(value);
			} else if (key.equalsIgnoreCase("description")) {
				setDescription(value);
			} else if (key.equalsIgnoreCase("perm")) {
				try{
					// Byte range is -128..127: "200" fails to parse and perm keeps its old value.
					// The same silent fallback applies to the other numeric keys.
					setPerm(Byte.parseByte(value));
				}catch (Exception e) { }

			} else if (key.equalsIgnoreCase("ip")) {
				setIp(value);
			} else if (key.equalsIgnoreCase("port")) {
				try {
					setPort(Integer.parseInt(value));
				} catch (Exception e) { }
			} else if (key.equalsIgnoreCase("conType")) { 
				try {
					setConType(Integer.parseInt(value));
				} catch (Exception e) { }
			} else if (key.equalsIgnoreCase("locID")) { 
				try {
					setLocID(Integer.parseInt(value));
				} catch (Exception e) { }
			} else if (key.equalsIgnoreCase("authUser")) {
				// setAuthUser trims, so a null value here throws NullPointerException.
				setAuthUser(value);
			} else if (key.equalsIgnoreCase("authPsw")) {
				setAuthPsw(value);
			} else {
				// Unknown keys are logged and skipped; the loop goes on with the remaining pairs.
				System.err.println("  Non supported pair: " + key + " - " + value);
			}
		}
	}
	

	
	@JsonIgnore
	public byte getActivePerm() {
		return activePerm;
	}
	
	public void setActivePerm(byte active) {
		this.activePerm = active;
	}
	
	@JsonIgnore
	public byte getAltStreams() {	
		// Starts from the stored stream byte, changes the main and sub flags according to
		// video1Select, then always sets the extra flag. Example: video1Select 2 clears main and
		// sets sub; 0 leaves both as stored.
		StreamFlags flags = new StreamFlags(getStreams());
		byte sub1 = getVideo1Select();
		// out-of-range selections fall back to 0
		if (sub1 < 0 || sub1 > 3)
			sub1 = 0;
		switch (sub1) {
		case 0:
			break;
		case 1:
			flags.setMainStream(false);
			break;
		case 2:
			flags.setMainStream(false);
			flags.setSubStream(true);
			break;
		case 3:
			flags.setSubStream(true);
			break;
		}
		flags.setExtraStream(true);
		
		return flags.toByte();
	}
	
	@JsonIgnore
	private byte getStreams() {
		return streams;
	}
	
	public void setStreams(byte streams) {
		this.streams = streams;
	}
	
	@JsonIgnore
	public byte getVideo1Select() {
		return video1Select;
	}
	
	public void setVideo1Select(byte video1Select) {
		this.video1Select = video1Select;
	}
	
	@JsonIgnore
	public short getTypeNStatus() {
		// The connection code fills the low bits, and three flags take the top bits: bound 0x8000,
		// multi-view 0x4000 (always set, since isMultiViewTarget returns true), favorite 0x2000.
		// Code bits in those positions merge with the flags. Example: code 0x0001, bound and
		// favorite gives 0xE001, which the short cast turns into -8191.
		return (short) (getConnStatus().getCode() | (isBound() ? 0x8000 : 0x0000) 
				| (isMultiViewTarget() ? 0x4000 : 0x0000)
				| (isFavorite() ? 0x2000 : 0x0000));
	}
	
	@JsonIgnore
	public String getAltDesc() {
		// Prefixes the description with the bracketed flag text, e.g. "[...]" followed by the
		// description.
		String s = new StreamFlags(getStreams()).describe();
		s = "[" + s + "]";
		return s + getDescription(); 
	}

	@JsonIgnore
	public ConnectionStatus getConnStatus() {
		return this.connStatus;
	}
	
	@JsonIgnore
	public boolean isBound() {
		return type == TYPE_DIRECT || type == TYPE_LINKED || type == TYPE_AUTH;
	}

	@JsonIgnore
	public boolean isMultiViewTarget() {
		return true;
	}
	
	@JsonIgnore
	public boolean isFavorite() {
		return favorite;
	}
	
	@JsonIgnore
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	@JsonIgnore
	public byte[] getIpAddrBytes() {
		InetAddress address;
		try {
			// A host name, not only a literal address, is resolved here and may need a lookup. The
			// result is 4 bytes for IPv4 or 16 for IPv6, and null when resolution fails.
			address = InetAddress.getByName(ip);
			return address.getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@JsonIgnore
	public int getVideoWidth() {
		HashMap<String, String> map = null;
		try {
			// Options are parsed only when conType is 3. For any other type the width is 1920
			// whatever options holds.
			if (conType == 3) {
				map = OptionsParser.parse(new VideoWidthOptionsType(this), options);
				if (map!= null && map.containsKey("VideoWidth")) {
					return Integer.parseInt(map.get("VideoWidth"));
				}
			}
		} catch (Exception e) {
			// Parse errors and non-numeric values land here and also fall back to 1920.
			System.err.println("  this VMCN Name :" + getName());
			e.printStackTrace();
		}
		return 1920;
	}
	
	@JsonIgnore
	public int getVideoHeight() {
		HashMap<String, String> map = null;
		try {
			// Same rule as getVideoWidth: only conType 3 reads options, and any failure or missing
			// key gives 1080.
			if (conType == 3) {
				map = OptionsParser.parse(new VideoHeightOptionsType(this), options);
				if (map!= null && map.containsKey("VideoHeight")) {
					return Integer.parseInt(map.get("VideoHeight"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1080;
	}
	
	@JsonIgnore
	public byte[] getAssTxidBytes() {
		// An empty id yields 8 zero bytes. Otherwise the length depends on the hex string, e.g. 16
		// hex characters give 8 bytes.
		if (linkTxId.length() == 0)
			return new byte[8];
		else {
			return HexCodec.hexToBytes(linkTxId);
		}
	}

	@JsonIgnore
	public static boolean isValidId(String vmcnId) {
		if (vmcnId == null)
			return false;
		// The direct, linked, secondary and auth prefixes count, and the length is not checked.
		if (vmcnId.startsWith(PREFIX_DIRECT) ||  vmcnId.startsWith(PREFIX_LINKED) || vmcnId.startsWith(PREFIX_SECONDARY)
				|| vmcnId.startsWith(PREFIX_AUTH))
			return true;
		else
			return false;
	}

	@JsonIgnore
	public static boolean isSecondaryId(String vmcnId) {
		if (vmcnId == null)
			return false;
		if (vmcnId.startsWith(PREFIX_SECONDARY))
			return true;
		else
			return false;
	}
	
	@JsonIgnore
	public static String toSecondaryId(String vmcnId) {
		// add the secondary prefix and remove last 3 chs only
		String v = vmcnId.substring(0, 13);
		return PREFIX_SECONDARY + v;
	}
	
	@JsonIgnore
	public static String toStorageKey(String displayId) {
		// Drops the first 3 characters and pads with "000", so the result keeps the input length.
		// Input shorter than 3 characters throws.
		return displayId.substring(3) + "000";
	}

	@JsonIgnore
	public String getTxName() {
		// An empty txName falls back to the device name.
		if (txName.length() == 0)
			return getName();
		else
			return txName;
	}
	
	@Override
	public Object clone() {
		// Delegates to copy and does not call super.clone, so no CloneNotSupportedException can
		// arise.
		return copy();
	}
}
