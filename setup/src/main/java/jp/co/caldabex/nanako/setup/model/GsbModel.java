/*
 * Holds the settings for one numbered GSB server: IP, host and domain names, FQDN, token switch
 * and URL, and SMTP and NTP addresses. It renders them as props lines or CSV pairs. The number
 * passed to the two-argument constructor goes into the error keys and CSV keys, such as GSB2_HOST
 * for number 2, while props keys carry no number. checkFlag chooses between per-setter validation,
 * which records keys in the inherited vException, and an unchecked mode in which checkAllDataError
 * marks every key. setFqdn reads hostname and domain_name, and getTokenUrlForProps reads
 * token_use, so the setters for those fields need to run first.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

/** nkconf GSboxクラス */
public class GsbModel extends Model {

    /** 初期値セットのフラグ */
    private boolean checkFlag;

    /**
     * Server number used to build the error and CSV keys. The no-arg constructor leaves it at 0.
     */
    private int gsbNum;
    /** server */
    private String server;
    /** GSBx_IP */
    private String ip;
    /**
     * Prefix joined with a number and a suffix to form keys, e.g. GSB + 3 + "_IP" gives "GSB3_IP".
     */
    private String GSB;

    /** GSBx_HOST */
    private String hostname;
    /** GSBx_DOMAIN */
    private String domain_name;

    private String fqdn;

    /**
     * Holds "y" or "n" once setTokenUse has run, and is null before that.
     */
    private String token_use;

    /**
     * Both constructors set this to "/webtoken/", and setTokenUrl keeps that default when given
     * null or blank text.
     */
    private String token_url;

    private String smtp_ip;

    private String ntp_ip;

    /**
     * Leaves checkFlag false and server null, so every setter stores its value without checks.
     */
    public GsbModel() {
        this.gsbNum = 0;
        this.GSB = "GSB";
        this.token_url ="/webtoken/";
    }
    public void finalize() throws Throwable {
        super.finalize();
    }

    /** コンストラクタ
     * @param:num
     */
    public GsbModel(boolean checkFlag, int num) {
        this.checkFlag = checkFlag;
        this.gsbNum = 0;
        this.GSB = "GSB";
        this.token_url ="/webtoken/";
        this.gsbNum = num;
        // The server name is lowercase "gsb" plus the number, e.g. num 1 gives "gsb1". It is
        // separate from the uppercase key prefix.
        this.server = "gsb" + num;
    }

    /**
     * serverを取得するメソッド
     * @return this.server
     */
    public String getServer() {
        return this.server;
    }

    /**
     * gsbNumを取得するメソッド
     * @return this.gsbNum
     */
    public int getGsbNum() {
        return this.gsbNum;
    }

    /** エラーだけ抜いたリストを取得するメソッド
     * @return vException
     */
    public ValidationException getErrList(){
        return this.vException;
    }

    /** GSBの項目のうち何かを選択しているか？
     * @return 何か一つでも
     */
    public boolean hasData() {
        // Counts IP, host, domain, FQDN, SMTP and NTP when non-null and not exactly empty.
        // token_url, which has a default, and token_use are not counted.
        if ((this.ip != null  && !"".equals(this.ip)) ||
            (this.hostname != null  && !"".equals(this.hostname)) ||
            (this.domain_name != null  && !"".equals(this.domain_name)) ||
            (this.fqdn != null  && !"".equals(this.fqdn)) ||
            (this.smtp_ip != null  && !"".equals(this.smtp_ip)) ||
            (this.ntp_ip != null  && !"".equals(this.ntp_ip))) {
            return true;
        } else {
            return false;
        }
    }

    /** 全てのデータチェックに引っかかったようにする
     * @param:cnt
     */
    public void checkAllDataError(int cnt){
        // Builds keys from cnt rather than gsbNum, so the caller supplies the number. Acts only
        // with checkFlag false and marks six keys, leaving out _TOKEN_URL.
        if(!this.checkFlag){
            vException.setErrorList(GSB + cnt + "_IP");
            vException.setErrorList(GSB + cnt + "_HOST");
            vException.setErrorList(GSB + cnt + "_DOMAIN");
            vException.setErrorList(GSB + cnt + "_FQDN");
            vException.setErrorList(GSB + cnt + "_SMTP");
            vException.setErrorList(GSB + cnt + "_NTP");
        }//if
    }

    /** IPをセットするメソッド
     * [全角]合格
     * [半角]合格
     * @param:ip
     * @see checkChar(String str)
     * @see ipCheck(String ip)
     */
    public void setIp(String ip) {
        // With checkFlag true, blank input adds the _IP key and skips the rest. Otherwise
        // checkChar and ipCheck each add the key on failure. The value is stored either way.
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(ip)){
                vException.setErrorList(GSB + this.gsbNum + "_IP");
            }else{
                if(!Model.checkChar(ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_IP");
                }//if
                if(!ipCheck(ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_IP");
                }//if
            }//if
        }//if
        this.ip = ip;
    }

    /** IPを取得するメソッド
     * @return ip
     */
    public String getIp() {
        return this.ip;
    }

    /** props形式用のIPを取得するメソッド
     * @return strForProps
     */
    public String getIpForProps(){
        String strForProps = "";
        // The props key is the fixed GSB_IP with no server number; the CSV form below carries the
        // number.
        strForProps = "GSB_IP=\"" + enquoteForProps(this.ip) + "\"";
        return strForProps;
    }

    /** Csv形式用のIPを取得するメソッド
     * @return strForCsv
     */
    public String getIpForCsv(){
        String strForCsv = "";
        // The CSV key repeats the prefix, e.g. gsbNum 2 gives "GSB2_GSB_IP,<value>", while the
        // other CSV keys look like "GSB2_HOST".
        strForCsv = GSB + this.gsbNum + "_GSB_IP," + enquoteForCsv(this.ip);
        return strForCsv;
    }

    /** GSBのホスト名をセットするメソッド
     * [全角]ホスト名が全角文字を含んでいたら不合格
     * [半角]ホスト名が半角3バイト未満または16バイトを超えていたら不合格
     * @param:hostname
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see checkHostMark(String str)
     */
    public void setHostname(String hostname) {
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(hostname)){
                vException.setErrorList(GSB + this.gsbNum + "_HOST");
            }else{
                if(!checkChar(hostname)){
                    vException.setErrorList(GSB + this.gsbNum + "_HOST");
                }//if
                // Host names are bounded by checkBytesShortLenString with 3 and
                // checkBytesLenString with 16, then tested by checkHostMark. Each failure adds the
                // _HOST key again.
                if(!checkBytesShortLenString(hostname, 3)){
                    vException.setErrorList(GSB + this.gsbNum + "_HOST");
                }
                if(!checkBytesLenString(hostname, 16)){
                    vException.setErrorList(GSB + this.gsbNum + "_HOST");
                }//if
                if(!checkHostMark(hostname)){
                    vException.setErrorList(GSB + this.gsbNum + "_HOST");
                }//if
            }//if
        }//if
        this.hostname = hostname;
    }

    /** ホスト名を取得するメソッド
     * @return hostname
     */
    public String getHostname() {
        return this.hostname;
    }

    /** props形式用のホスト名を取得するメソッド
     * @return strForProps
     */
    public String getHostnameForProps(){
        String strForProps = "";
        strForProps = "HOST=\"" + enquoteForProps(this.hostname) + "\"";
        return strForProps;
    }

    /** Csv形式用のホスト名を取得するメソッド
     * @return strForCsv
     */
    public String getHostnameForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_HOST," + enquoteForCsv(this.hostname);
        return strForCsv;
    }

    /** GSBのドメイン名をセットするメソッド
     * [全角]ドメイン名が全角文字を含んでいたら不合格
     * [半角]ドメイン名が半角63バイトを超えていたら不合格
     * @param:domain_name
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see checkDomainMark(String str)
     */
    public void setDomainName(String domain_name) {
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(domain_name)){
                vException.setErrorList(GSB + this.gsbNum + "_DOMAIN");
            }else{
                if(!checkChar(domain_name)){
                    vException.setErrorList(GSB + this.gsbNum + "_DOMAIN");
                }//if
                // Domain names follow the same pattern, with limits 3 and 63 and checkDomainMark,
                // under the _DOMAIN key.
                if(!checkBytesShortLenString(domain_name, 3)){
                    vException.setErrorList(GSB + this.gsbNum + "_DOMAIN");
                }
                if(!checkBytesLenString(domain_name, 63)){
                    vException.setErrorList(GSB + this.gsbNum + "_DOMAIN");
                }//if
                if(!checkDomainMark(domain_name)){
                    vException.setErrorList(GSB + this.gsbNum + "_DOMAIN");
                }//if
            }//if
        }//if
        this.domain_name = domain_name;
    }

    /** ドメイン名を取得するメソッド
     * @return domain_name
     */
    public String getDomainName() {
        return this.domain_name;
    }

    /** props形式用のドメイン名を取得するメソッド
     * @return strForProps
     */
    public String getDomainNameForProps(){
        String strForProps = "";
        strForProps = "DOMAIN=\"" + enquoteForProps(this.domain_name) + "\"";
        return strForProps;
    }

    /** Csv形式用のドメイン名を取得するメソッド
     * @return strForCsv
     */
    public String getDomainNameForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_DOMAIN," + enquoteForCsv(this.domain_name);
        return strForCsv;
    }

    /** FQDNをセットするメソッド
     * [全角]合格
     * [半角]合格
     * @param:fqdn
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see checkFqdnMark(String str)
     */
    public void setFqdn(String fqdn) {
        if(this.checkFlag){
            // A blank FQDN is not an error here; it is built from the stored host and domain
            // instead. E.g. "gsbsrv" and "example.jp" give "gsbsrv.example.jp", and this built
            // value skips the checks. setHostname and setDomainName must therefore run before this
            // method.
            if(Model.isNullOrEmptyTrim(fqdn)){
                fqdn = this.hostname + "." + this.domain_name;
            }else{
                if(!checkChar(fqdn)){
                    vException.setErrorList(GSB + this.gsbNum + "_FQDN");
                }//if
                // An FQDN given explicitly is limited to 255 bytes and must pass checkFqdnMark.
                if(!checkBytesLenString(fqdn, 255)){
                    vException.setErrorList(GSB + this.gsbNum + "_FQDN");
                }//if
                if(!checkFqdnMark(fqdn)){
                    vException.setErrorList(GSB+ this.gsbNum + "_FQDN");
                }//if
            }//if
            this.fqdn = fqdn;
        }else{
            // With checkFlag false nothing is built, and a blank value is stored as given.
            this.fqdn = fqdn;
        }//if
    }

    /** FQDNを取得するメソッド
     * @return fqdn
     */
    public String getFqdn() {
        return this.fqdn;
    }

    /** props形式用のFQDNを取得するメソッド
     * @return strForProps
     */
    public String getFqdnForProps(){
        String strForProps = "";
        strForProps = "FQDN=\"" + enquoteForProps(this.fqdn) + "\"";
        return strForProps;
    }

    /** Csv形式用のFQDNを取得するメソッド
     * @return strForCsv
     */
    public String getFqdnForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_FQDN," + enquoteForCsv(this.fqdn);
        return strForCsv;
    }

    /** トークン利用の有無　y or n */
    public void setTokenUse(String token_use) {
        if(!Model.isNullOrEmptyTrim(token_use)){
            // Only exact "y" enables token use; any other text, null or blank becomes "n".
            if(token_use.equals("y")){
                this.token_use = "y";
            }else{
                //保険で
                this.token_use = "n";
            }//if
        }else{
            this.token_use = "n";
        }//if
    }

    /** トークン利用を取得するメソッド
     * @return token_use
     */
    public String getTokenUse() {
        return this.token_use;
    }

    /** props形式用のトークン利用を取得するメソッド
     * @return strForProps
     */
    public String getTokenUseForProps(){
        String strForProps = "";
        strForProps = "TOKEN_SW=\"" + enquoteForProps(this.token_use) + "\"";
        return strForProps;
    }

    /** Csv形式用のトークン利用を取得するメソッド
     * @return strForCsv
     */
    public String getTokenUseForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_TOKEN_SW," + enquoteForCsv(this.token_use);
        return strForCsv;
    }

    /** ID利用部のURL.の設定
     * @param:string 通常構成は/webtoken/ 先頭も末尾も/で対応をする
     * default:/webtoken/
     * */
    public void setTokenUrl(String token_url) {
        // Null or blank input leaves token_url unchanged, so the "/webtoken/" default survives and
        // no error is recorded.
        if(!Model.isNullOrEmptyTrim(token_url)){
            if(this.checkFlag){
                if(!Model.checkChar(token_url)){
                    vException.setErrorList(GSB + this.gsbNum + "_TOKEN_URL");
                }//if
                if(!Model.checkBytesLenString(token_url, 255)){
                    vException.setErrorList(GSB + this.gsbNum + "_TOKEN_URL");
                }//if
                // The URL must begin and end with "/". A lone "/" passes both tests, because its
                // first and last character are the same.
                if(!token_url.substring(0,1).equals("/") ||
                    !token_url.substring(token_url.length()-1).equals("/")){
                    vException.setErrorList(GSB + this.gsbNum + "_TOKEN_URL");
                }//if
                if(!checkTokenUrlString(token_url)){
                    vException.setErrorList(GSB + this.gsbNum + "_TOKEN_URL");
                }//if
                // The URL is stored even when a check failed; only the _TOKEN_URL key marks the
                // failure.
                this.token_url = token_url;
            }else{
                this.token_url = token_url;
            }//if
        }//if
    }

    /** checkTokenUrlString
     * smx等のアプリケーションに使われている文字列のurlは使用しない
     * @param:token_url
     * @return true or false
     */
    private boolean checkTokenUrlString(String token_url){
        // Rejects one exact path and any URL that starts with one of five reserved prefixes; every
        // other URL returns true.
        if((!token_url.equals("/SECUREMATRIX")) &&
            (!token_url.startsWith("/smx_admin/")) &&
            (!token_url.startsWith("/parts/")) &&
            (!token_url.startsWith("/clients/")) &&
            (!token_url.startsWith("/servlet/")) &&
            (!token_url.startsWith("/jp/co/caldabex/nanako/client/"))){
            return true;
        }else{
            return false;
        }//if
    }

    /** ID利用部のURL.の取得
     * @return token_url
     * */
    public String getTokenUrl() {
        return this.token_url;
    }

    /** props形式用のトークンURLを取得するメソッド
     * TOKEN_URLとTOKEN_URL_REAL
     * TOKEN_URL_REAL=""でも構わない
     * @return strForProps
     */
    public StringBuffer getTokenUrlForProps(){
        StringBuffer strForProps = new StringBuffer();
        // The first line ends with a newline, so the two settings come out as separate props
        // lines.
        strForProps.append("TOKEN_URL=\"" + enquoteForProps(this.token_url) + "\"\n");
        strForProps.append("TOKEN_URL_REAL=\"");
        // TOKEN_URL_REAL gets the URL only when token_use is "y"; otherwise it is written as
        // TOKEN_URL_REAL="". token_use is dereferenced here, so setTokenUse must have run before
        // this call.
        if(this.token_use.equals("y")){
            //trueなら設定-TOKEN_URL_REALに保存
            strForProps.append(enquoteForProps(this.token_url));
        }//if
        strForProps.append("\"");
        return strForProps;
    }

    /** Csv形式用のトークンURLを取得するメソッド
     * @return strForCsv
     */
    public String getTokenUrlForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_TOKEN_URL," + enquoteForCsv(this.token_url);
        return strForCsv;
    }

    /** GSB SMTPセット関数
     * [全角]合格
     * [半角]合格
     * @param:smtp_ip
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see ipCheck(String str)
     * @see checkFqdnMark(String str)
     */
    public void setSmtpIp(String smtp_ip) {
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(smtp_ip)){
                vException.setErrorList(GSB + this.gsbNum + "_SMTP");
            }else{
                if(!Model.checkChar(smtp_ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_SMTP");
                }//if
                if(!checkBytesLenString(smtp_ip, 255)){
                    vException.setErrorList(GSB + this.gsbNum + "_SMTP");
                }//if
                // An address is accepted if it passes either ipCheck or checkFqdnMark, so the key
                // is added only when both fail. The 255-byte limit applies to both forms.
                if(!ipCheck(smtp_ip) && !checkFqdnMark(smtp_ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_SMTP");
                }//if
            }//if
        }//if
        this.smtp_ip = smtp_ip;
    }

    /** SMTPを取得するメソッド
     * @return smtp_ip
     */
    public String getSmtpIp() {
        return this.smtp_ip;
    }

    /** props形式用のSMTPIPを取得するメソッド
     * @return strForProps
     */
    public String getSmtpIpForProps(){
        String strForProps = "";
        strForProps = "SMTP=\"" + enquoteForProps(this.smtp_ip) + "\"";
        return strForProps;
    }

    /** Csv形式用のSMTPIPを取得するメソッド
     * @return strForCsv
     */
    public String getSmtpIpForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_SMTP," + enquoteForCsv(this.smtp_ip);
        return strForCsv;
    }

    /** NTP_IPセット用メソッド
     * [全角]合格
     * [半角]合格
     * @param:ntp_ip
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see ipCheck(String str)
     * @see checkFqdnMark(String str)
     */
    public void setNtpIp(String ntp_ip) {
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(ntp_ip)){
                vException.setErrorList(GSB + this.gsbNum + "_NTP");
            }else{
                if(!Model.checkChar(ntp_ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_NTP");
                }//if
                if(!checkBytesLenString(ntp_ip, 255)){
                    vException.setErrorList(GSB + this.gsbNum + "_NTP");
                }//if
                // Same either-or rule and 255-byte limit as setSmtpIp, under the _NTP key.
                if(!ipCheck(ntp_ip) && !checkFqdnMark(ntp_ip)){
                    vException.setErrorList(GSB + this.gsbNum + "_NTP");
                }//if
            }//if
        }//if
        this.ntp_ip = ntp_ip;
    }

    /** NTPを取得するメソッド
     * @return ntp_ip
     */
    public String getNtpIp() {
        return this.ntp_ip;
    }

    /** props形式用のNTPIPを取得するメソッド
     * @return strForProps
     */
    public String getNtpIpForProps(){
        String strForProps = "";
        strForProps = "NTP=\"" + enquoteForProps(this.ntp_ip) + "\"";
        return strForProps;
    }

    /** Csv形式用のNTPIPを取得するメソッド
     * @return strForCsv
     */
    public String getNtpIpForCsv(){
        String strForCsv = "";
        strForCsv = GSB + this.gsbNum + "_NTP," + enquoteForCsv(this.ntp_ip);
        return strForCsv;
    }

    /** 入力すべき項目が全て入力されたかどうかをチェックするメソッド
     * トークン利用に対しては,必ず値が設定されていなければならない
     * NOT NULLの項目は,
     * IP,ホスト名,ドメイン名,FQDN,トークンSW,トークンURL,SMTP IP,NTP IP
     * @return true or false
     */
    public boolean checkSetDataAll(){
        // Null checks only, so empty strings pass. token_url gets a default in both constructors,
        // and setTokenUrl never stores null. Among the token fields, only token_use can fail here,
        // and only until setTokenUse runs.
        if(this.ip == null ||
            this.hostname == null ||
            this.domain_name == null ||
            this.fqdn == null ||
            this.token_use == null ||
            this.token_url == null ||
            this.smtp_ip == null ||
            this.ntp_ip == null){
            return false;
        }else{
            return true;
        }//if
    }
}
