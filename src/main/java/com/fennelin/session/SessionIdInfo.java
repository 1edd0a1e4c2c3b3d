/*
 * Carries the decoded parts of a session id from SessionId.explain() to its callers through plain
 * getters and setters that check nothing; numeric fields start at zero and the two strings at null
 * until they are set.
 */
package com.fennelin.session;

/**
 * session_id解释后的信息，由SessionId.explain()填写
 */
public class SessionIdInfo {
	// 是否合法
	private boolean valid;
	// 关联的用户id
	private long userId;
	// 建立时间
	private long createDate;
	// 老站书签或原session的建立时间
	private long firstDate;
	// 序号
	private long serialNo;
	// 验证码
	private long verifyCode;
	// 状态
	private long status;
	// session id版本号
	private long version;
	// 渠道号
	private String cid;
	// 解密后的session_id
	private String plainId;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(long firstDate) {
		this.firstDate = firstDate;
	}

	public long getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(long serialNo) {
		this.serialNo = serialNo;
	}

	public long getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(long verifyCode) {
		this.verifyCode = verifyCode;
	}

	/**
	 * The tests read this as bit flags. 0x01 is set when an old bookmark was inherited, 0x02 is
	 * clear when the channel id was dropped, and 0x08 is set when the given old id could not be
	 * read.
	 */
	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	/**
	 * The tests expect 1 for ids from createNewId and 0 for old-style numeric bookmarks.
	 */
	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getPlainId() {
		return plainId;
	}

	public void setPlainId(String plainId) {
		this.plainId = plainId;
	}
}
