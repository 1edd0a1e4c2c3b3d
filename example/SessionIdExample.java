/*
 * Creates a new session id for channel "ch01", turns it into a logon id for user 10086, and prints
 * what explain and validate report for each. It then shows that changing one middle character
 * makes the id fail validation, and prints a freshly built key.
 */
import com.fennelin.session.SessionId;
import com.fennelin.session.SessionIdInfo;

// 调用示例：新建session_id，登录，解释，验证，生成加密key
public class SessionIdExample {
	public static void main(String[] args) {
		String newId = SessionId.createNewId("ch01", null);
		String logonId = SessionId.createLogonId(10086, newId, "");
		print("new id", newId);
		print("logon id", logonId);

		// 改动校验字符后不再合法
		int pos = logonId.length() / 2;
		// Picking 'B' when the character is already 'A' makes sure the character really changes
		// while the length stays the same.
		char c = logonId.charAt(pos) == 'A' ? 'B' : 'A';
		String changed = logonId.substring(0, pos) + c + logonId.substring(pos + 1);
		System.out.println("changed id " + changed + " valid=" + SessionId.validate(changed));

		System.out.println("new key " + SessionId.buildKey());
	}

	private static void print(String name, String id) {
		SessionIdInfo info = SessionId.explain(id);
		System.out.println(name + " " + id + " valid=" + SessionId.validate(id)
				+ " userId=" + info.getUserId() + " cid=" + info.getCid()
				+ " serialNo=" + info.getSerialNo() + " createDate=" + info.getCreateDate()
				+ " firstDate=" + info.getFirstDate() + " status=" + info.getStatus());
	}
}
