/*
 * Builds and parses compact session identifier strings that pack a status bitmask, a creation
 * time, a serial number, an optional user id, an optional first-seen time and an optional channel
 * code into base-64 digits. create assembles the plain digits, appends a one-character checksum,
 * reverses each half and substitutes characters through key. explain undoes those steps and
 * unpacks the fields by the status bits, and also accepts two legacy forms: pure digit strings and
 * dot-separated strings. A shared counter, guarded by lock, supplies serial numbers when none is
 * inherited.
 */
package com.fennelin.session;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;

/**
 * Plain layout before scrambling: 1 status digit, 7 creation-time digits, 2 serial digits, then 5
 * user-id digits, 7 first-date digits and the channel code, each present only when its status bit
 * is set, and finally 1 check digit.
 */
public class SessionId {
	// 64进制, 0,1,2,...,-,_,A,B,...,Z,a,b,...,z
	private static final String range = "0123456789-_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	// 对应64进制的加密码，可生成新的加密码
	private static final String key = "O3GQ2VEZ_ehzfInBH4jaDvcU9Y1lpX-mKqR6ACWL5xgT0iMrds8SNt7PkbyuowJF";
	// 老版本早建立时间
	private static final long OLD_EARLY_DATE = 1167580800000L;
	// 新版本早建立时间
	private static final long EARLY_DATE = 1225468800000L;
	// 为了兼容过去的一个没有添加logon_date字段考虑，将老数据为长整型用户id时，兼容一下，建立时间全部设置为20070101 00:00:00
	public static final long LOGON_DATE = OLD_EARLY_DATE;
	// session_id 可用的最短长度
	public static final int MIN_LENGTH = 11;
	// 计数器，最大自然数
	private static final long MAX_COUNTER = 4095;
	// 计数器，计数数字
	private static long counter = 0;
	// 状态，由哪种方式登录，从书签登录状态
	private static final long FROM_BOOKMARK = 0x01;
	// 状态，渠道号状态
	private static final long WITH_CID = 0x02;
	// 状态，有关联的userid
	private static final long WITH_USER_ID = 0x04;
	// 状态，从非法的session_id获得，从客户端获得一个session_id
	private static final long FROM_INVALID = 0x08;
	// 状态，session id版本号
	private static final long VERSION = 0x10;
	// 锁定计数器器操作线程的锁
	private static byte[] lock = new byte[] {};

	// 将自然数转换成64进制
	private static String longToNum(long val) {
		return longToCarry(val, range);
	}

	// 将64进制转换成自然数
	private static long numToLong(String val) {
		return carryToLong(val, range);
	}

	// 将自然数转换成二进制
	private static String longToBin(long val) {
		return longToCarry(val, "01");
	}

	// 将二进制转换成自然数
	private static long binToLong(String val) {
		return carryToLong(val, "01");
	}

	// 将自然数转换成指定进制
	private static String longToCarry(long val, String carryList) {
		// Repeated division emits digits least significant first, so the buffer is reversed at the
		// end; for example, 100 in base 64 gives remainder 36 ('Y') then 1 ('1'), producing "1Y".
		int carrySize = carryList.length();
		StringBuffer num = new StringBuffer();
		// The do-while makes zero produce the single digit "0" rather than an empty string.
		do {
			long carryPos = val / carrySize;
			int remain = (int) (val % carrySize);
			val = carryPos;
			num.append(carryList.charAt(remain));
		} while (val != 0);
		return num.reverse().toString();
	}

	// 将指定进制转换成自然数
	private static long carryToLong(String val, String carryList) {
		long num = 0;
		int carrySize = carryList.length();
		int j = val.length();
		for (int i = 0; i < j; i++) {
			// Each character is weighted by carrySize raised to its distance from the right end,
			// so "1Y" is 1*64 + 36 = 100.
			long base = (long) Math.pow(carrySize, j - i - 1);
			int multiple = carryList.indexOf(val.charAt(i));
			num += (multiple * base);
		}
		return num;
	}

	// 字符串加密处理
	private static String encode(String val) {
		StringBuffer ret = new StringBuffer();
		int j = val.length();
		int index;
		for (int i = 0; i < j; i++) {
			index = range.indexOf(val.charAt(i));
			// Each character is replaced by the key character at the same position it holds in
			// range.
			ret.append(key.charAt(index));
		}
		return ret.toString();
	}

	// 字符串解密处理
	private static String decode(String val) {
		StringBuffer ret = new StringBuffer();
		int j = val.length();
		int index;
		for (int i = 0; i < j; i++) {
			// This inverts encode as long as key holds each range character exactly once, which is
			// what buildKey produces.
			index = key.indexOf(val.charAt(i));
			ret.append(range.charAt(index));
		}
		return ret.toString();
	}

	// 将字符串的前后两半分别反转
	private static String switchPos(String val) {
		StringBuffer first = new StringBuffer();
		StringBuffer last = new StringBuffer();
		// Both halves are reversed in place; with the split at length/2, applying this twice
		// restores the input, so create and explain can share it (for example, "abcde" becomes
		// "bacde" and then "abcde" again).
		int index = val.length() / 2;
		first.append(val.substring(0, index));
		last.append(val.substring(index));
		return first.reverse().append(last.reverse()).toString();
	}

	// 判断字符串是否只包含指定进制的字符串
	private static boolean isCarryString(String val, String carryList) {
		if (null == val || null == carryList) {
			return false;
		}
		// The hyphen is escaped so that "9-_" inside the character class is not read as a range;
		// with "*" the empty string also matches.
		return val.matches("[" + carryList.replaceAll("\\-", "\\\\\\-") + "]*");
	}

	// 验证码，根据字符串内容生成一个64进制的字符
	private static long getVerifyCode(String val) {
		long code = 0;
		int l = val.length();
		for (int i = 0; i < l; i++) {
			// Each digit value is multiplied by its position and 63, and the total is reduced mod
			// 64; for "A1", 'A' (12) at position 0 adds 0 and '1' at position 1 adds 63, giving
			// check digit 'z'.
			code += numToLong(val.substring(i, i + 1)) * i * 63;
		}
		return code % range.length();
	}

	// 是否是ip地址
	@SuppressWarnings("unused")
	private static boolean isIp(String ip) {
		return ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	}

	// 计算IP地址的自然数
	private static long ip2long(String ip) { // IP地址转换成一个长整型数
		String[] ips = ip.split("\\.");
		long first = Long.valueOf(ips[0]);
		long second = Long.valueOf(ips[1]);
		long third = Long.valueOf(ips[2]);
		long fourth = Long.valueOf(ips[3]);
		// Packs the four dotted parts into one 32-bit value, with the first part in the top byte.
		return (first << 24) | (second << 16) | (third << 8) | fourth;
	}

	// 将自然数转换成IP地址
	private static String long2ip(long ip) { // 将长整型数转换成IP地址
		StringBuffer ret = new StringBuffer();
		int[] b = new int[4];
		// Extracts each byte from high to low, which reverses ip2long.
		b[0] = (int) ((ip >> 24) & 0xFF);
		b[1] = (int) ((ip >> 16) & 0xFF);
		b[2] = (int) ((ip >> 8) & 0xFF);
		b[3] = (int) (ip & 0xFF);
		ret.append(b[0]).append(".").append(b[1]).append(".").append(b[2])
				.append(".").append(b[3]);
		return ret.toString();
	}

	@SuppressWarnings( { "unused" })
	private static String ipToNum(String val) {
		// Reduces the packed address mod 64 to a single base-64 digit.
		return longToNum(ip2long(val) % range.length());
	}

	// 读取状态位
	private static String getStatusBit(long bit, long status) {
		long s = bit & status;
		if (s > 0) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * 创建一个新的session_id
	 * 
	 * @param cid
	 *            渠道号
	 * @param urlSessionId
	 *            url中的session_id
	 * @return 返回session_id字符串
	 */
	public static String createNewId(String cid, String urlSessionId) {
		// A user id of 0 means no user-id field is written.
		return create(0, cid, urlSessionId, "");
	}

	/**
	 * 某个用户登录成功后，用原session_id改写到已登录的用户信息上
	 * 
	 * @param userId
	 *            用户id
	 * @param oldSessionId
	 *            可能包含着渠道号的信息
	 * @param password
	 *            通过用户名和密码得到校验串
	 * @return 返回session_id字符串
	 */
	public static String createLogonId(long userId, String oldSessionId,
			String password) {
		// An empty channel code leaves the channel field to come only from the old identifier.
		return create(userId, "", oldSessionId, password);
	}

	private static String create(long userId, String cid, String oldSessionId,
			String password) {
		StringBuffer sessionId = new StringBuffer();
		// session 本次的状态
		// 状态，从老站书签中过来的标识
		long firstDate = 0;
		long createDate = System.currentTimeMillis();
		long serial = -1;
		long status = 0;

		// status 初始值设计
		if (null != cid && cid.length() > 1
				&& isCarryString(cid, range)) {
			status |= WITH_CID;
		} else {
			cid = "";
		}
		if (userId > 0) {
			status |= WITH_USER_ID;
		} else {
			userId = 0;
		}
		status |= VERSION;

		// 原session信息的继承
		if (null != oldSessionId && !"".equals(oldSessionId)) {
			// A valid old identifier sets FROM_BOOKMARK and passes on its first date, serial, user
			// id and channel code.
			SessionIdInfo oldSessionInfo = SessionId.explain(oldSessionId);
			if (oldSessionInfo.isValid()) {
				status |= FROM_BOOKMARK;
				if (oldSessionInfo.getFirstDate() > 0) { // 原来的老站书签
					firstDate = oldSessionInfo.getFirstDate();
				}
				if (oldSessionInfo.getSerialNo() > 0) { // 继承原序号
					serial = oldSessionInfo.getSerialNo();
				}
				if (userId > 0) { // 如果userId的部分已经保存
					// The old creation time is reused only for logons and only when it is not
					// earlier than EARLY_DATE.
					if (oldSessionInfo.getCreateDate() >= EARLY_DATE) { // 老站书签的建立时间只记入firstDate
						createDate = oldSessionInfo.getCreateDate();
					}
					// An all-digit password of exactly 8 digits gives the serial as value mod
					// 4095; longer than 13 digits, the first 13 are the first date and the rest
					// the serial; lengths 9 to 13 change nothing.
					if (null != password && password.matches("\\d+")) {
						if (password.length() == 8) { // 老站密码只有8位字符
							serial = Long.valueOf(password) % MAX_COUNTER;
							// 如果消息字符串长度为8位，那么可能是原老版本，用推荐信息的
							// 校验信息做为唯一标记获得的
							if (firstDate == 0) { // 如果没有老站数据，需要将原小站的建立标
													// 记作为老站的书签数据
								firstDate = oldSessionInfo.getCreateDate();
							}
						}
						if (password.length() > 13) { // 如新站密码，如果在用户名和密码
														// 同时保存了这些信息
							firstDate = Long.valueOf(password.substring(0, 13));
							serial = Long.valueOf(password.substring(13))
									% MAX_COUNTER;
						}
					}
					status |= WITH_USER_ID;
				} else if (oldSessionInfo.getUserId() > 0) { // 如果原session就已经有userId
					userId = oldSessionInfo.getUserId();
					status |= WITH_USER_ID;
				}
				// Every valid branch of explain sets a positive creation date, so firstDate is
				// positive here and the 7-digit first-date field demanded by FROM_BOOKMARK is
				// written.
				if (firstDate == 0) { // 表示没有继承老站的信息，就从原session_id信息读取
					firstDate = oldSessionInfo.getCreateDate();
				}
				String oCid = oldSessionInfo.getCid();
				if (null != oCid && oCid.length() > 1) { // 如果可能，直接使用原session的渠道号
					cid = oCid;
					status |= WITH_CID;
				}
			} else {
				status |= FROM_INVALID;
			}
		}

		status |= VERSION;
		// Status combines bits up to 0x1F, so it always fits in one base-64 digit.
		sessionId.append(longToNum(status));
		// Times from EARLY_DATE up to 64^7 ms are exactly 7 base-64 digits, which is the width
		// explain reads.
		sessionId.append(longToNum(createDate));
		// Counter values wrap to 0 upon reaching 4095, so serials stay within 0 to 4094, and the
		// lock keeps concurrent callers from sharing a value.
		if (serial == -1) {
			synchronized (lock) {
				counter++;
				if (counter >= MAX_COUNTER) {
					counter = 0;
				}
				serial = counter;
			}
		}
		// Left-padded and cut to 2 digits; 4095 is 64^2 - 1, so any serial below it fits.
		String strSerial = "00" + longToNum(serial);
		sessionId.append(strSerial.substring(strSerial.length() - 2));
		if (userId > 0) {
			// Padded and cut to the last 5 digits; ids of 64^5 or more lose their high digits.
			String strUserId = "00000" + longToNum(userId);
			sessionId.append(strUserId.substring(strUserId.length() - 5));
		}
		if (firstDate > 0) {
			sessionId.append(longToNum(firstDate));
		}
		sessionId.append(cid);
		// The check digit covers every plain character before it.
		sessionId.append(longToNum(getVerifyCode(sessionId.toString())));
		return encode(switchPos(sessionId.toString()));
	}

	/**
	 * session_id解释器
	 * 
	 * @param sessionId
	 *            需要解释的session_id
	 * @return SessionIdInfo是一个Bean
	 */
	public static SessionIdInfo explain(String sessionId) {
		SessionIdInfo info = new SessionIdInfo();
		// Rejects null and anything shorter than the 11 characters of status, time, serial and
		// check digit.
		if (null == sessionId || sessionId.length() < MIN_LENGTH) {
			info.setValid(false);
			return info;
		}
		// Allows creation times up to one day ahead of the local clock.
		long nextDate = System.currentTimeMillis() + 86400000;
		// Digit strings of 11 to 13 characters fall through to the base-64 branch, because digits
		// are base-64 characters.
		if (sessionId.matches("\\d+")) {
			// 从老也书签中取数据，将老版本的长生数字作为账号来处理，可能取出的指并不是该老站数据
			if (sessionId.length() >= 14) {
				info.setUserId(Long.valueOf(sessionId.substring(sessionId
						.length() - 8)));
				info.setCreateDate(OLD_EARLY_DATE);
				info.setSerialNo(Long.valueOf(sessionId.substring(0, 8))
						% MAX_COUNTER);
				info.setValid(true);
				info.setPlainId(sessionId);
				info.setVersion(0);
				return info;
			}
		}

		// 老站书签的解释
		if (sessionId.startsWith(".")) {
			// ".a.b" splits into three parts with an empty first part; the third must be 14 to 31
			// digits, 13 of time plus at most 18 of serial so Long.valueOf stays in range.
			String[] oSessInfo = sessionId.split("\\.");
			if (oSessInfo.length == 3 && oSessInfo[2].length() > 13) {
				String oId = oSessInfo[2];
				if (oId.matches("\\d{14,31}")) { // 13位建立时间加最多18位序号，过长会溢出
					long oDate = Long.valueOf(oId.substring(0, 13));
					info.setSerialNo(Long.valueOf(oId.substring(13)));
					if (oDate >= OLD_EARLY_DATE && oDate < nextDate) {
						info.setCreateDate(oDate);
						info.setValid(true);
					} else {
						info.setValid(false);
					}
				}
			} else {
				info.setValid(false);
			}
			info.setPlainId(sessionId);
			info.setVersion(0);
			return info;
		}
		if (isCarryString(sessionId, range)) {
			// Reverses create's last steps: substitution is undone first, then the halves are
			// flipped back.
			String sess = switchPos(decode(sessionId));
			info.setPlainId(sess);
			long verifyCode = numToLong(sess.substring(sess.length() - 1));
			info.setVerifyCode(verifyCode);
			sess = sess.substring(0, sess.length() - 1);
			// A mismatched check digit rejects the string before any field is read.
			if (verifyCode != getVerifyCode(sess)) {
				info.setValid(false);
				return info;
			}
			int size = 0;
			long status = numToLong(sess.substring(size, size + 1));
			size += 1;
			String fromBookMark = getStatusBit(FROM_BOOKMARK, status);
			String withCid = getStatusBit(WITH_CID, status);
			String withUserId = getStatusBit(WITH_USER_ID, status);
			// Bits 0x30 carry the version, so VERSION (0x10) reads as 1.
			info.setVersion((status & 0x30) >> 4);
			info.setStatus(status);
			long date = new Long(numToLong(sess.substring(size, size + 7)));
			size += 7;
			if (date >= EARLY_DATE && date <= nextDate) {
				info.setCreateDate(date);
				info.setSerialNo(new Long(numToLong(sess.substring(size,
						size + 2))));
				size += 2;
			} else {
				info.setValid(false);
				return info;
			}
			// Each optional field is read only if its status bit is set and enough characters
			// remain; otherwise the identifier is marked invalid.
			if (withUserId.equals("1")) {
				if (sess.length() < size + 5) {
					info.setValid(false);
					return info;
				}
				long userId = new Long(numToLong(sess.substring(size, size + 5)));
				size += 5;
				if (userId > 0) {
					info.setUserId(userId);
				} else {
					info.setValid(false);
					return info;
				}
			}
			if (fromBookMark.equals("1")) {
				if (sess.length() < size + 7) {
					info.setValid(false);
					return info;
				}
				long firstDate = new Long(numToLong(sess.substring(size,
						size + 7)));
				if (firstDate >= OLD_EARLY_DATE && firstDate <= nextDate) {
					info.setFirstDate(firstDate);
					size += 7;
				} else {
					info.setValid(false);
					return info;
				}
			}
			// The channel code is whatever remains after the fixed-width fields and must be
			// non-empty.
			if (withCid.equals("1")) {
				if (sess.length() <= size) {
					info.setValid(false);
					return info;
				}
				info.setCid(sess.substring(size));
			}
			info.setValid(true);
			return info;
		} else {
			info.setValid(false);
			return info;
		}
	}

	/**
	 * session_id验证函数，判断session_id的合法性
	 * 
	 * @param sessionId
	 *            待验证的session_id
	 * @return 合法返回true
	 */
	public static boolean validate(String sessionId) {
		SessionIdInfo sess = SessionId.explain(sessionId);
		return sess.isValid();
	}

	/**
	 * 取应用服务器的ip
	 * 
	 * @param name
	 *            eth+num
	 * @return 网卡的ip地址，找不到返回空字符串
	 */
	private static String getLocalIP(String name) {
		// Returns the first address of the interface with this exact name, or an empty string if
		// none matches or lookup throws.
		String ret = "";
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface
					.getNetworkInterfaces();
			NetworkInterface ni;
			while (netInterfaces.hasMoreElements()) {
				ni = netInterfaces.nextElement();
				if (ni.getName().equals(name)) {
					for (Enumeration<InetAddress> ips = ni.getInetAddresses(); ips
							.hasMoreElements();) {
						ret = ips.nextElement().getHostAddress();
						break;
					}
					return ret;
				}
			}
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * 自生成加密key
	 * 
	 * @return 新的加密key
	 */
	public static String buildKey() {
		StringBuffer key = new StringBuffer();
		int index;
		HashMap hits = new HashMap();
		int size = range.length();
		Random r = new SecureRandom();
		// Random positions are drawn until all 64 range characters have been taken once, giving a
		// random permutation suitable as a key.
		do {
			index = r.nextInt(size);
			char s = range.charAt(index);
			if (!hits.containsKey(s)) {
				hits.put(s, "");
				key.append(s);
			}
		} while (key.length() < size);
		return key.toString();
	}	
}
