/*
 * Holds the subject fields of a certificate (common name, OU, O, L, ST, C) and three certificate
 * switches. It renders each of them as a quoted props line or as a CSV pair for the setup
 * configuration. The checkFlag given at construction picks how input is handled. When it is true,
 * each subject setter runs its checks and records a field key in the inherited vException, but
 * still stores the value. When it is false, setters store values unchecked, and checkAllDataError
 * marks all five subject keys at once. Callers set the fields, read getErrList to learn which keys
 * failed, and use checkSetDataAll to confirm that no required field is still null.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

/** nkconf クラス証明書クラス */
public class CertModel extends Model {

    /** 初期値セットのフラグ */
    private boolean checkFlag;

    /**
     * Read only by the three-argument constructor, which joins it with domain_name to form
     * common_name.
     */
    private String hostname;

    /** ドメイン名 */
    private String domain_name;

    /** Common Name */
    private String common_name;

    /** 部署 */
    private String post_name;
    /** 会社・団体 */
    private String company_name;
    /** 都道府県 */
    private String municipal_name;
    /** 市区町村 */
    private String city_name;
    /** 国家 */
    private String country_name;

    /**
     * Kept as the string "y" or "n". The initializer and setMakeCertSw are the only writers, and
     * they never store any other value.
     */
    private String make_cert_sw = "n";

    /**
     * Same "y"/"n" rule as make_cert_sw, enforced by setMakeOutCertSw.
     */
    private String make_out_cert_sw = "n";

    /**
     * getMakeCertViewForProps renders this as "true" or as an empty value, never as "false".
     */
    private boolean make_cert_view = false;

    /** コンストラクタ */
    public CertModel() {
    }
    /**
     * Delegates to the superclass finalizer and adds no cleanup of its own.
     */
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 内部トークン用の証明書オブジェクトコンストラクタ
     * MAKE_CERT_SW,MAKE_OUT_CERT_SW,MAKE_CERT_VIEWはfalse(n)固定
     */
    public CertModel(boolean checkFlag, String hostname, String domain_name) {
        // No setter runs here, so the switches keep their "n"/false defaults and the subject
        // fields stay null until set.
        this.checkFlag = checkFlag;
        this.hostname = hostname;
        this.domain_name = domain_name;
        // The common name is derived from host and domain, e.g. hostname "ca" and domain_name
        // "example.jp" give "ca.example.jp". There is no setter, so this line and the FQDN
        // constructor are the only places it is assigned.
        this.common_name = this.hostname + "." + this.domain_name;
    }

    /**
     * 外部API用証明書オブジェクトコンストラクタ
     * MAKE_CERT_SW,MAKE_OUT_CERT_SW,MAKE_CERT_VIEWはfalse(n)固定
     */
    public CertModel(boolean checkFlag, String fqdn) {
        this.checkFlag = checkFlag;
        // The FQDN becomes the common name unchanged, and hostname and domain_name stay null.
        this.common_name = fqdn;
    }

    /**
     * CSRの項目のうち何かを選択しているか？
     * @return 何か一つでも
     */
    public boolean hasData() {
        // Only the five CSR subject fields count; common_name and the switches are ignored. A
        // value counts when it is non-null and not exactly the empty string, so a value made only
        // of spaces still makes this true.
        if ((this.post_name != null && !"".equals(this.post_name)) ||
            (this.company_name != null  && !"".equals(this.company_name)) ||
            (this.municipal_name != null  && !"".equals(this.municipal_name)) ||
            (this.city_name != null  && !"".equals(this.city_name)) ||
            (this.country_name != null  && !"".equals(this.country_name))) {
            return true;
        } else {
            return false;
        }
    }

    /** 全てのデータチェックに引っかかったようにする */
    public void checkAllDataError(){
        // Acts only when validation was off at construction, so unchecked input is reported as
        // failing on every subject key. With checkFlag true it does nothing, and the setters' own
        // results stand.
        if(!this.checkFlag){
            vException.setErrorList("OU");
            vException.setErrorList("O");
            vException.setErrorList("L");
            vException.setErrorList("ST");
            vException.setErrorList("C");
        }//if
    }

    /** エラーだけ抜いたリストを取得するメソッド
     * @return vException
     */
    public ValidationException getErrList(){
        // Returns the inherited vException field itself, so keys that setters add later show up in
        // the returned object.
        return this.vException;
    }

    /* Common NameはSetter不要 */

    /** Common Nameを取得するメソッド
     * @return common_name
     */
    public String getCommonName() {
        return this.common_name;
    }

    /** props形式用のCommon Nameを取得するメソッド
     * @return strForProps
     */
    public String getCommonNameForProps(){
        String strForProps = "";
        // Produces CN="value" with the value passed through enquoteForProps. Every ForProps getter
        // here uses the same KEY="..." shape.
        strForProps = "CN=\"" + enquoteForProps(this.common_name) + "\"";
        return strForProps;
    }

    /** 部署をセットするメソッド
     * 文字数:255
     * @param:post_name
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     */
    public void setPostName(String post_name) {
        // Validation runs only with checkFlag true. A null or blank value adds "OU" and skips the
        // other checks. Otherwise checkChar and the 255-byte check each call setErrorList("OU") on
        // failure, so one value can report the key twice.
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(post_name)){
                vException.setErrorList("OU");
            }else{
                if(!Model.checkChar(post_name)){
                    vException.setErrorList("OU");
                }//if
                if(!Model.checkBytesLenString(post_name, 255)){
                    vException.setErrorList("OU");
                }//if
            }//if
        }//if
        // The value is stored whether or not it failed, so errors must be read from getErrList,
        // not inferred from the field.
        this.post_name = post_name;
    }

    /** 部署を取得するメソッド
     * @return post_name
     */
    public String getPostName() {
        return this.post_name;
    }

    /** props形式用の部署を取得するメソッド
     * @return strForProps
     */
    public String getPostNameForProps(){
        String strForProps = "";
        strForProps = "OU=\"" + enquoteForProps(this.post_name) + "\"";
        return strForProps;
    }

    /** Csv形式用の部署を取得するメソッド
     * @return strForCsv
     */
    public String getPostNameForCsv(){
        String strForCsv = "";
        // CSV output is the key and the enquoted value joined by a comma, e.g. OU,<value>.
        strForCsv = "OU," + enquoteForCsv(this.post_name);
        return strForCsv;
    }

    /** 会社・団体をセットするメソッド
     * 半角255バイトまで
     * @param:company_name
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     */
    public void setCompanyName(String company_name) {
        // Same checks and 255-byte limit as setPostName, reported under "O".
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(company_name)){
                vException.setErrorList("O");
            }else{
                if(!Model.checkChar(company_name)){
                    vException.setErrorList("O");
                }//if
                if(!Model.checkBytesLenString(company_name, 255)){
                    vException.setErrorList("O");
                }//if
            }//if
        }//if
        this.company_name = company_name;
    }

    /** 会社・団体を取得するメソッド
     * @return company_name
     */
    public String getCompanyName() {
        return this.company_name;
    }

    /** props形式用の会社・団体を取得するメソッド
     * @return strForProps
     */
    public String getCompanyNameForProps(){
        String strForProps = "";
        strForProps = "O=\"" + enquoteForProps(this.company_name) + "\"";
        return strForProps;
    }

    /** Csv形式用の会社・団体を取得するメソッド
     * @return strForCsv
     */
    public String getCompanyNameForCsv(){
        String strForCsv = "";
        strForCsv = "O," + enquoteForCsv(this.company_name);
        return strForCsv;
    }

    /** 都道府県をセットするメソッド
     * 半角255バイトまで
     * @param:municipal_name
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     */
    public void setMunicipalName(String municipal_name) {
        // Same checks and 255-byte limit as setPostName, reported under "L", the key its props and
        // CSV getters emit.
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(municipal_name)){
                vException.setErrorList("L");
            }else{
                if(!Model.checkChar(municipal_name)){
                    vException.setErrorList("L");
                }//if
                if(!Model.checkBytesLenString(municipal_name, 255)){
                    vException.setErrorList("L");
                }//if
            }//if
        }//if
        this.municipal_name = municipal_name;
    }

    /** 都道府県を取得するメソッド
     * @return municipal_name
     */
    public String getMunicipalName() {
        return this.municipal_name;
    }

    /** props形式用の都道府県を取得するメソッド
     * @return strForProps
     */
    public String getMunicipalNameForProps(){
        String strForProps = "";
        strForProps = "L=\"" + enquoteForProps(this.municipal_name) + "\"";
        return strForProps;
    }

    /** Csv形式用の都道府県を取得するメソッド
     * @return strForCsv
     */
    public String getMunicipalNameForCsv(){
        String strForCsv = "";
        strForCsv = "L," + enquoteForCsv(this.municipal_name);
        return strForCsv;
    }

    /** 市区町村をセットするメソッド
     * 半角255バイトまで
     * @param:city_name
     * @see checkChar(String str)
     * @see checkBytesLenString(String str, int cnt)
     */
    public void setCityName(String city_name) {
        // Same checks and 255-byte limit as setPostName, reported under "ST", the key its props
        // and CSV getters emit.
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(city_name)){
                vException.setErrorList("ST");
            }else{
                if(!Model.checkChar(city_name)){
                    vException.setErrorList("ST");
                }//if
                if(!Model.checkBytesLenString(city_name, 255)){
                    vException.setErrorList("ST");
                }//if
            }//if
        }//if
        this.city_name = city_name;
    }

    /** 市区町村を取得するメソッド
     * @return city_name
     */
    public String getCityName() {
        return this.city_name;
    }

    /** props形式用の市区町村を取得するメソッド
     * @return strForProps
     */
    public String getCityNameForProps(){
        String strForProps = "";
        strForProps = "ST=\"" + enquoteForProps(this.city_name) + "\"";
        return strForProps;
    }

    /** Csv形式用の市区町村を取得するメソッド
     * @return strForCsv
     */
    public String getCityNameForCsv(){
        String strForCsv = "";
        strForCsv = "ST," + enquoteForCsv(this.city_name);
        return strForCsv;
    }

    /** 国家をセットするメソッド
     * 2桁とする
     * @param:country_name
     * @see checkCapitalLetter(String str)
     * @see checkBytesLenString(String str, int cnt)
     * @see checkBytesShortLenString(String str, int cnt)
     */
    public void setCountryName(String country_name) {
        // The country checks differ from the other fields. checkCapitalLetter replaces checkChar,
        // and checkBytesLenString and checkBytesShortLenString are both given the limit 2, so a
        // value must pass both length tests at that limit. Each failing test adds "C" again.
        if(this.checkFlag){
            if(Model.isNullOrEmptyTrim(country_name)){
                vException.setErrorList("C");
            }else{
                if(!Model.checkCapitalLetter(country_name)){
                    vException.setErrorList("C");
                }//if
                if(!Model.checkBytesLenString(country_name, 2)){
                    vException.setErrorList("C");
                }//if
                if(!Model.checkBytesShortLenString(country_name, 2)){
                    vException.setErrorList("C");
                }//if
            }//if
        }//if
        this.country_name = country_name;
    }

    /** 国家を取得するメソッド
     * @return country_name
     */
    public String getCountryName() {
        return this.country_name;
    }

    /** props形式用の国家を取得するメソッド
     * @return strForProps
     */
    public String getCountryNameForProps(){
        String strForProps = "";
        strForProps = "C=\"" + enquoteForProps(this.country_name) + "\"";
        return strForProps;
    }

    /** Csv形式用の国家を取得するメソッド
     * @return strForCsv
     */
    public String getCountryNameForCsv(){
        String strForCsv = "";
        strForCsv = "C," + enquoteForCsv(this.country_name);
        return strForCsv;
    }

    /** MAKE_CERT_SWをセットするメソッド
     * @param:make_cert_sw("y" or "n")
     */
    public void setMakeCertSw(String make_cert_sw) {
        if(!Model.isNullOrEmptyTrim(make_cert_sw)){
            // Only the exact lowercase "y" turns the switch on. "Y", "yes" or any other text
            // becomes "n", and so do null and blank input.
            if(make_cert_sw.equals("y")){
                this.make_cert_sw = "y";
            }else{
                //念のため
                this.make_cert_sw = "n";
            }//if
        }else{
            this.make_cert_sw = "n";
        }//if
    }

    /** MAKE_CERT_SWを取得するメソッド
     * @return make_cert_sw("y" or "n")
     */
    public String getMakeCertSw() {
        return this.make_cert_sw;
    }

    /** props形式用のMAKE_CERT_SWを取得するメソッド
     * @return strForProps
     */
    public String getMakeCertSwForProps(){
        String strForProps = "";
        strForProps = "MAKE_CERT_SW=\"" + enquoteForProps(this.make_cert_sw) + "\"";
        return strForProps;
    }

    /** MAKE_OUT_CERT_SWをセットするメソッド
     * @param:make_out_cert_sw ("y" or "n")
     */
    public void setMakeOutCertSw(String make_out_cert_sw) {
        // Same mapping as setMakeCertSw: only exact "y" stays "y", and everything else becomes
        // "n".
        if(!Model.isNullOrEmptyTrim(make_out_cert_sw)){
            if(make_out_cert_sw.equals("y")){
                this.make_out_cert_sw = "y";
            }else{
                //念のため
                this.make_out_cert_sw = "n";
            }//if
        }else{
            this.make_out_cert_sw = "n";
        }//if
    }

    /** MAKE_OUT_CERT_SWを取得するメソッド
     * @return make_out_cert_sw ("y" or "n")
     */
    public String getMakeOutCertSw() {
        return this.make_out_cert_sw;
    }

    /** props形式用のMAKE_OUT_CERT_SWを取得するメソッド
     * @return strForProps
     */
    public String getMakeOutCertSwForProps(){
        String strForProps = "";
        strForProps = "MAKE_OUT_CERT_SW=\"" + enquoteForProps(this.make_out_cert_sw) + "\"";
        return strForProps;
    }

    /** MAKE_CERT_VIEWをセットするメソッド
     * @param:make_cert_view (true or false)
     */
    public void setMakeCertView(boolean make_cert_view) {
        this.make_cert_view = make_cert_view;
    }

    /** MAKE_CERT_VIEWを取得するメソッド
     * @return make_cert_view (true or false)
     */
    public boolean getMakeCertView() {
        return this.make_cert_view;
    }

    /** props形式用のMAKE_CERT_VIEWを取得するメソッド
     * @return strForProps
     */
    public String getMakeCertViewForProps(){
        String view_sw = "";
        // A true flag yields MAKE_CERT_VIEW="true". False leaves the value empty, giving
        // MAKE_CERT_VIEW="". This value does not go through enquoteForProps.
        if(make_cert_view){
            view_sw = "true";
        }//if
        String strForProps = "";
        strForProps = "MAKE_CERT_VIEW=\"" + view_sw + "\"";
        return strForProps;
    }

    /** 入力すべき項目が全て入力されたかどうかをチェックするメソッド
     * NOT NULLの項目は,共通名,部署,会社団体,都道府県,市区町村,国家
     * @return true or false
     */
    public boolean checkSetDataAll(){
        // Tests only for null, not for validity or emptiness, so an empty string passes. The
        // switches are not tested because they always hold a value. After the no-arg constructor
        // common_name is null, so this stays false.
        if(this.common_name == null ||
            this.post_name == null ||
            this.company_name == null ||
            this.municipal_name == null ||
            this.city_name == null ||
            this.country_name == null){
            return false;
        }else{
            return true;
        }//if
    }
}
