/*
 * Holds the distinguished-name fields for two certificates: one from the node's own values and one
 * from the *_out values. Each field can be rendered as a quoted KEY="value" properties line or a
 * KEY,value CSV line. Each setter stores its value, and only while checkFlag is true it records
 * the field's key (OU, O, L, ST, C, CN_OUT and so on) in the inherited vException, so callers read
 * getErrList after setting the fields. When checkFlag is false the setters skip checks, and
 * checkAllDataError or checkAllDataErrorOut flag every key of their group at once. The make_cert
 * switches and the view flag are separate normalized inputs that only feed their own properties
 * lines.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class CertModel extends Model {
  /**
   * Selects the mode. True makes each setter validate its input; false leaves the setters
   * unchecked and makes the checkAll* methods mark whole groups as errors. Set by the constructors
   * and switched on later by checkEnable.
   */
  private boolean checkFlag;

  private String hostname;          //ホスト名
  private String domain_name;       //ドメイン名

  /**
   * Filled only by the constructors, never by a setter. checkSetDataAll tests it, but hasData
   * ignores it.
   */
  private String common_name;       //共通名
  private String post_name;         //部署名
  private String company_name;      //会社名
  private String municipal_name;    //市区町村
  private String city_name;         //都道府県
  private String country_name;      //国名

  /**
   * setMakeCertSw keeps this as exactly "y" or "n"; it starts as "n".
   */
  private String make_cert_sw = "n";        //ノードバージョン証明書を作成するかどうか
  private String make_out_cert_sw = "n";    //ノードルート証明書を作成するかどうか

  private boolean make_cert_view = false;    //証明書作成画面を表示するかどうか

  /**
   * The *_out fields have no defaults, so they stay null until their setters run, which
   * checkSetDataAllOut and hasDataOut rely on.
   */
  private String common_name_out;    //証明書作成画面の共通名
  private String post_name_out;      //証明書作成画面の部署名
  private String company_name_out;   //証明書作成画面の会社名
  private String municipal_name_out; //証明書作成画面の市区町村
  private String city_name_out;      //証明書作成画面の都道府県
  private String country_name_out;   //証明書作成画面の国名
  private String key_size_out;       //ルート証明書作成の暗号鍵サイズ

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public CertModel() {
    super();
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
  }

  public CertModel(boolean checkFlag,String hostname,String domain_name){
    super();
    this.checkFlag = checkFlag;

    //ホスト名
    this.hostname = hostname;

    //ドメイン名
    this.domain_name = domain_name;

    //共通名
    this.common_name = this.hostname + "." + this.domain_name;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //データ設定
  public CertModel(boolean checkFlag,String fqdn){
    // Takes the common name as given; hostname and domain_name stay null in this form.
    super();
    this.checkFlag = checkFlag;

    //共通名
    this.common_name = fqdn;
  }

  //有無チェック////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public boolean hasData() {
    // Returns true once any of the five DN fields other than the common name holds a non-empty
    // string. Whitespace-only text counts as data, because the value is compared with "" without
    // trimming.
    if( (this.post_name     == null || "".equals(this.post_name))
     && (this.company_name  == null || "".equals(this.company_name))
     && (this.municipal_name == null || "".equals(this.municipal_name))
     && (this.city_name     == null || "".equals(this.city_name))
     && (this.country_name  == null || "".equals(this.country_name)) ) {
      return false;
    } else {
      return true;
    }
  }

  //エラーチェック////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //全項目エラー
  public void checkAllDataError(){
    // In unchecked mode the setters recorded nothing, so every node-certificate key except the
    // common name is flagged here. In checked mode this does nothing and the errors come from the
    // setters.
    if(!this.checkFlag){
      this.vException.setErrorList("OU");
      this.vException.setErrorList("O");
      this.vException.setErrorList("L");
      this.vException.setErrorList("ST");
      this.vException.setErrorList("C");
    }
  }

  //戻り値
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //エラー項目リスト
  public ValidationException getErrList(){
    // Returns the inherited error holder object itself, so keys added by later setter calls also
    // appear in it.
    return vException;
  }

  //共通名
  public String getCommonName(){
    return this.common_name;
  }

  //共通名(プロパティーファイル形式)
  public String getCommonNameForProps(){
    String strForProps = "";
    // Wraps the value returned by enquoteForProps in double quotes after the key. Every *ForProps
    // getter in this class follows this KEY="value" pattern.
    strForProps = "CN=\"" + enquoteForProps(this.common_name) + "\"";
    return strForProps;
  }

  //部署名
  public void setPostName(String value){
    // Validation runs only in checked mode. A blank value flags OU once, while a non-blank one can
    // flag OU for a bad character and again for exceeding 64 bytes. The value is stored whether or
    // not it passed, so a failed field still reaches the properties and CSV output.
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("OU");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("OU");
        }
        if(!checkBytesLenString(value,64)){
          this.vException.setErrorList("OU");
        }
      }
    }
    this.post_name = value;
  }

  public String getPostName(){
    return this.post_name;
  }

  //部署名(プロパティーファイル形式)
  public String getPostNameForProps(){
    String strForProps = "";
    strForProps = "OU=\"" + enquoteForProps(this.post_name) + "\"";
    return strForProps;
  }

  //部署名(CSV形式)
  public String getPostNameForCsv(){
    String strForCsv = "";
    // CSV form is the key, a comma, then the value passed through enquoteForCsv, with no quotes
    // added here.
    strForCsv = "OU," + enquoteForCsv(this.post_name);
    return strForCsv;
  }

  //会社名
  public void setCompanyName(String value){
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("O");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("O");
        }
        if(!checkBytesLenString(value,64)){
          this.vException.setErrorList("O");
        }
      }
    }
    this.company_name = value;
  }

  public String getCompanyName(){
    return this.company_name;
  }

  //会社名(プロパティーファイル形式)
  public String getCompanyNameForProps(){
    String strForProps = "";
    strForProps = "O=\"" + enquoteForProps(this.company_name) + "\"";
    return strForProps;
  }

  //会社名(CSV形式)
  public String getCompanyNameForCsv(){
    String strForCsv = "";
    strForCsv = "O," + enquoteForCsv(this.company_name);
    return strForCsv;
  }

  //市区町村
  public void setMunicipalName(String value){
    // Same checks as the post and company setters, but with key L and a 128-byte limit instead of
    // 64.
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("L");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("L");
        }
        if(!checkBytesLenString(value,128)){
          this.vException.setErrorList("L");
        }
      }
    }
    this.municipal_name = value;
  }

  public String getMunicipalName(){
    return this.municipal_name;
  }

  //市区町村(プロパティーファイル形式)
  public String getMunicipalNameForProps(){
    String strForProps = "";
    strForProps = "L=\"" + enquoteForProps(this.municipal_name) + "\"";
    return strForProps;
  }

  //市区町村(CSV形式)
  public String getMunicipalNameForCsv(){
    String strForCsv = "";
    strForCsv = "L," + enquoteForCsv(this.municipal_name);
    return strForCsv;
  }

  //都道府県
  public void setCityName(String value){
    // Same pattern with key ST and a 128-byte limit.
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("ST");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("ST");
        }
        if(!checkBytesLenString(value,128)){
          this.vException.setErrorList("ST");
        }
      }
    }
    this.city_name = value;
  }

  public String getCityName(){
    return this.city_name;
  }

  //都道府県(プロパティーファイル形式)
  public String getCityNameForProps(){
    String strForProps = "";
    strForProps = "ST=\"" + enquoteForProps(this.city_name) + "\"";
    return strForProps;
  }

  //都道府県(CSV形式)
  public String getCityNameForCsv(){
    String strForCsv = "";
    strForCsv = "ST," + enquoteForCsv(this.city_name);
    return strForCsv;
  }

  //国名
  public void setCountryName(String value){
    // The country code is checked with checkCapitalLetter instead of checkChar, and with both
    // checkBytesLenString and checkBytesShortLenString at 2. Each failing check adds another C
    // entry.
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("C");
      }else{
        if(!checkCapitalLetter(value)){
          this.vException.setErrorList("C");
        }
        if(!checkBytesLenString(value,2)){
          this.vException.setErrorList("C");
        }
        if(!checkBytesShortLenString(value,2)){
          this.vException.setErrorList("C");
        }
      }
    }
    this.country_name = value;
  }

  public String getCountryName(){
    return this.country_name;
  }

  //国名(プロパティーファイル形式)
  public String getCountryNameForProps(){
    String strForProps = "";
    strForProps = "C=\"" + enquoteForProps(this.country_name) + "\"";
    return strForProps;
  }

  //国名(CSV形式)
  public String getCountryNameForCsv(){
    String strForCsv = "";
    strForCsv = "C," + enquoteForCsv(this.country_name);
    return strForCsv;
  }

  //証明書作成SW設定//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void setMakeCertSw(String value){
    // Only the exact lowercase string "y" turns the switch on. "Y", " y", any other text, null or
    // blank all store "n", so the field never holds anything else.
    if(isNullOrEmptyTrim(value)){
      this.make_cert_sw = "n";
    }else if(value.equals("y")){
      this.make_cert_sw = "y";
    }else{
      this.make_cert_sw = "n";
    }
  }

  //戻り値
  public String getMakeCertSw(){
    return this.make_cert_sw;
  }

  //証明書作成SW(プロパティーファイル形式)
  public String getMakeCertSwForProps(){
    String strForProps = "";
    strForProps = "MAKE_CERT_SW=\"" + enquoteForProps(this.make_cert_sw) + "\"";
    return strForProps;
  }

  //ノードルート証明書作成SW設定//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void setMakeOutCertSw(String value){
    // Normalized the same way as setMakeCertSw.
    if(isNullOrEmptyTrim(value)){
      this.make_out_cert_sw = "n";
    }else if(value.equals("y")){
      this.make_out_cert_sw = "y";
    }else{
      this.make_out_cert_sw = "n";
    }
  }

  //戻り値
  public String getMakeOutCertSw(){
    return this.make_out_cert_sw;
  }

  //ノードルート証明書作成SW(プロパティーファイル形式)
  public String getMakeOutCertSwForProps(){
    String strForProps = "";
    strForProps = "MAKE_OUT_CERT_SW=\"" + enquoteForProps(this.make_out_cert_sw) + "\"";
    return strForProps;
  }

  //証明書作成画面表示設定//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void setMakeCertView(boolean make_cert_view){
    this.make_cert_view =  make_cert_view;
  }

  //戻り値
  public boolean getMakeCertView(){
    return this.make_cert_view;
  }

  //証明書作成画面表示(プロパティーファイル形式)
  public String getMakeCertViewForProps(){
    String strForProps = "";
    String view_sw = "";
    // A false flag yields an empty value rather than "false", giving MAKE_CERT_VIEW="" ; true
    // gives MAKE_CERT_VIEW="true". This value is not passed through enquoteForProps.
    if(this.make_cert_view){
      view_sw ="true";
    }
    strForProps = "MAKE_CERT_VIEW=\"" + view_sw + "\"";
    return strForProps;
  }

  //全てのセットデータの有無//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public boolean checkSetDataAll(){
    // Tests only for null, so fields set to "" count as present. A model built with the fqdn
    // constructor passes the common-name test as long as fqdn was not null.
    if(this.common_name   != null
    && this.post_name     != null
    && this.company_name  != null
    && this.municipal_name != null
    && this.city_name     != null
    && this.country_name  != null){
      return true;
    }
    return false;
  }

  //戻り値////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //証明書作成画面の共通名
  public String getCommonNameOut(){
    return this.common_name_out;
  }
  //証明書作成画面の部署名
  public String getPostNameOut(){
    return this.post_name_out;
  }
  //証明書作成画面の会社名
  public String getCompanyNameOut(){
    return this.company_name_out;
  }
  //証明書作成画面の市区町村
  public String getMunicipalNameOut(){
    return this.municipal_name_out;
  }
  //証明書作成画面の都道府県
  public String getCityNameOut(){
    return this.city_name_out;
  }
  //証明書作成画面の国名
  public String getCountryNameOut(){
    return this.country_name_out;
  }
  //証明書作成の暗号鍵サイズ
  public String getKeySizeOut(){
    return this.key_size_out;
  }

  //ルート証明書作成////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //----------------------------
  //書式設定
  //----------------------------
  //証明書作成画面の共通名
  public String getCommonNameOutForProps(){
    // The _OUT keys keep the certificate-creation-screen values apart from the node's own DN keys
    // within the same properties output.
    String strForProps = "";
    strForProps = "CN_OUT=\"" + enquoteForProps(this.common_name_out) + "\"";
    return strForProps;
  }

  public String getPostNameOutForProps(){
    String strForProps = "";
    strForProps = "OU_OUT=\"" + enquoteForProps(this.post_name_out) + "\"";
    return strForProps;
  }

  public String getCompanyNameOutForProps(){
    String strForProps = "";
    strForProps = "O_OUT=\"" + enquoteForProps(this.company_name_out) + "\"";
    return strForProps;
  }

  public String getMunicipalNameOutForProps(){
    String strForProps = "";
    strForProps = "L_OUT=\"" + enquoteForProps(this.municipal_name_out) + "\"";
    return strForProps;
  }

  public String getCityNameOutForProps(){
    String strForProps = "";
    strForProps = "ST_OUT=\"" + enquoteForProps(this.city_name_out) + "\"";
    return strForProps;
  }

  public String getCountryNameOutForProps(){
    String strForProps = "";
    strForProps = "C_OUT=\"" + enquoteForProps(this.country_name_out) + "\"";
    return strForProps;
  }

  public String getKeySizeOutForProps(){
    String strForProps = "";
    strForProps = "KEYSIZE_OUT=\"" + enquoteForProps(this.key_size_out) + "\"";
    return strForProps;
  }

  //----------------------------
  //必須入力チェック
  //----------------------------
  public void setCommonNameOut(String value){
    // The common name here is checked with checkFqdnMark and a 255-byte limit rather than
    // checkChar, and each failing check adds CN_OUT again.
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("CN_OUT");
      }else{
        if(!checkFqdnMark(value)){
          this.vException.setErrorList("CN_OUT");
        }
        if(!checkBytesLenString(value,255)){
          this.vException.setErrorList("CN_OUT");
        }
      }
    }
    this.common_name_out = value;
  }
  public void setPostNameOut(String value){
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("OU_OUT");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("OU_OUT");
        }
        if(!checkBytesLenString(value,64)){
          this.vException.setErrorList("OU_OUT");
        }
      }
    }
    this.post_name_out = value;
  }
  public void setCompanyNameOut(String value){
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("O_OUT");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("O_OUT");
        }
        if(!checkBytesLenString(value,64)){
          this.vException.setErrorList("O_OUT");
        }
      }
    }
    this.company_name_out = value;
  }
  public void setMunicipalNameOut(String value){
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("L_OUT");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("L_OUT");
        }
        if(!checkBytesLenString(value,128)){
          this.vException.setErrorList("L_OUT");
        }
      }
    }
    this.municipal_name_out = value;
  }
  public void setCityNameOut(String value){
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("ST_OUT");
      }else{
        if(!checkChar(value)){
          this.vException.setErrorList("ST_OUT");
        }
        if(!checkBytesLenString(value,128)){
          this.vException.setErrorList("ST_OUT");
        }
      }
    }
    this.city_name_out = value;
  }
  public void setCountryNameOut(String value){
    if(checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("C_OUT");
      }else{
        // Unlike setCountryName, this uses checkChar and only the upper two-byte length check.
        if(!checkChar(value)){
          this.vException.setErrorList("C_OUT");
        }
        if(!checkBytesLenString(value,2)){
          this.vException.setErrorList("C_OUT");
        }
      }
    }
    this.country_name_out = value;
  }
  public void setKeySizeOut(String value){
    if(this.checkFlag){
      if(isNullOrEmptyTrim(value)){
        this.vException.setErrorList("KEYSIZE_OUT");
      }else{
          try{
            // The parsed number is discarded, so only the format is tested. "-1" or "+512" pass,
            // while "2048 " with a trailing space, or a value beyond the int range, flags
            // KEYSIZE_OUT. The unparsed string is what gets stored.
            Integer.parseInt(value);
          }catch(NumberFormatException e){
            this.vException.setErrorList("KEYSIZE_OUT");
          }
      }
    }
    this.key_size_out = value;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //中間証明書作成の有無
  public boolean hasDataOut(){
    // True when the node fields hold data via hasData, or when any _out field, including the key
    // size, is non-empty. Like hasData, it compares against "" without trimming.
    if((this.hasData())
    || (this.common_name_out  != null && !"".equals(this.common_name_out))
    || (this.post_name_out    != null && !"".equals(this.post_name_out))
    || (this.company_name_out != null && !"".equals(this.company_name_out))
    || (this.municipal_name_out != null && !"".equals(this.municipal_name_out))
    || (this.city_name_out    != null && !"".equals(this.city_name_out))
    || (this.country_name_out != null && !"".equals(this.country_name_out))
    || (this.key_size_out != null && !"".equals(this.key_size_out))){
        return true;
    }else{
        return false;
    }
  }

  //全てのルート証明書エラー項目
  public void checkAllDataErrorOut(){
    // Calls checkAllDataError first, so in unchecked mode all twelve keys end up flagged: five
    // node keys and seven _OUT keys. In checked mode neither part adds anything.
    this.checkAllDataError();
    if(!this.checkFlag){
      this.vException.setErrorList("CN_OUT");
      this.vException.setErrorList("OU_OUT");
      this.vException.setErrorList("O_OUT");
      this.vException.setErrorList("L_OUT");
      this.vException.setErrorList("ST_OUT");
      this.vException.setErrorList("C_OUT");
      this.vException.setErrorList("KEYSIZE_OUT");
    }
  }
  //全てのルート証明書セットデータの有無
  public boolean checkSetDataAllOut(){
    // Builds on checkSetDataAll, so it needs all six node fields and all seven _out fields to be
    // non-null; empty strings still count as set.
    if(this.checkSetDataAll()
    && this.common_name_out   != null
    && this.post_name_out     != null
    && this.company_name_out  != null
    && this.municipal_name_out != null
    && this.city_name_out     != null
    && this.country_name_out  != null
    && this.key_size_out      != null){
      return true;
    }
      return false;
  }

  public void checkEnable(){
    // Affects only setter calls made afterwards. Values already stored are not re-validated, so
    // the setters must run after this call for their checks to take effect.
    this.checkFlag = true;
  }
}
