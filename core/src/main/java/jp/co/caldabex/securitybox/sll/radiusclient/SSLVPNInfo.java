/*
 * Captures one VPN client row: its client ID, VPN device ID and access path, the group bit set
 * kept for that client ID, and a device-specific SLLInfo. The constructor parses the row's
 * CLIENT_INFO text as properties and passes them, with the class name chosen by the caller, to
 * SLLInfo.getInstance. After construction the fields are only read through getters.
 */
package jp.co.caldabex.securitybox.sll.radiusclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Properties;

import jp.co.caldabex.nanako.admin.bean.ClientUseGroup;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.securitybox.sll.SLLInfo;

final class SSLVPNInfo {

	// インスタンス変数
	private int cilentId = 0; 	// クライアントID 
	private BitSet accessGroup;	// アクセスグループ情報
	private int vpnId = 0;		 		// VPN装置（種類）ID 
	private String accessPath = null; 	// アクセスパス
	private SLLInfo sllInfo = null;		// VPN個別情報クラスのインスタンス

	// コンストラクタ
	protected SSLVPNInfo(VpnInfo vpnInfo, ClientUseGroup clientUseGrp, String strInfoClassName) throws IOException, SQLException {
		// 引数をもとに、インスタンス変数を初期化
		cilentId = vpnInfo.getInt("CLIENT_ID");
		// The bit set may be null; toString prints "null" for it, and VpnClientDB.chkUseAuthority
		// treats null as allowing every group.
		accessGroup = clientUseGrp.getBitSet(new Integer(cilentId));
		vpnId  = vpnInfo.getInt("VPN_ID");
		accessPath = vpnInfo.getString("ACCESS_PATH");

		// SLLInfoクラス実装用初期化データをClientInfoより取得
		Properties clientInfoProp = getPropertiers(vpnInfo.getString("CLIENT_INFO"));

		// SLLInfoクラスのインスタンスを取得
                String strSllInfoClassName = strInfoClassName;
		sllInfo = SLLInfo.getInstance(clientInfoProp, strSllInfoClassName);
	}

	// プライベートメソッド
	private Properties getPropertiers(String text) throws IOException{
		// The text is encoded with the platform default charset, while Properties.load on a byte
		// stream decodes it as ISO 8859-1 and accepts backslash-u escapes.
		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
		Properties prop = new Properties();
		prop.load(bais);
		return prop;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("---- VpnClientInfo ----\n");
		sb.append("cilentId:" + cilentId + "\n");
		sb.append("accessPath:" + accessPath + "\n");
		sb.append("vpnId:" + vpnId + "\n");
		sb.append("accessGroup:" + 
				(accessGroup == null ? "null" : accessGroup.toString()) + "\n");
		sb.append("sllInfo class:" + sllInfo.getClass().getName() + "\n");
		return sb.toString();
	}

	public SLLInfo getSllInfo() {
		return sllInfo;
	}

	public int getCilentId() {
		return cilentId;
	}

	public int getVpnId() {
		return vpnId;
	}

	public String getAccessPath() {
		return accessPath;
	}

	public BitSet getAccessGroup() {
		return accessGroup;
	}

}
