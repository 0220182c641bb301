package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;

import org.apache.log4j.Logger;

/**
 * Each instance holds its own locale bundle and image base path, while the design settings and
 * logo file names are static and so shared by all instances.
 */
public class HtmlMsgTemplate {
	  private static Logger logger = Logger.getLogger(HtmlMsg.class.getName());
	  private static boolean LOGGER_DEBUG = logger.isDebugEnabled();


    // 基準となる言語設定を "login" とする
    protected static final String baseNames[] = {
        "msg/login",   // 共通版用
        "msg/hybrid",   // ハイブリッド版用
        CNSTD.MSG_BASE_NAME
    };
    protected Message msg;
    protected LoginServlet servlet;
    protected PrintWriter out;

    protected static ClientEnv_keep clEnv;
    protected String imgBase;
    protected boolean cookieFlg = false;//	Cookieが入っているか否かのフラグ
    /**
     * Fetched once when the class is initialized, so every instance and every call reads settings
     * from this same object.
     */
    static LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
    /**
     * Logo file names are appended after codeBase+"parts/0/"; an SMX_COLOR of "black" picks the
     * black file and any other value picks the white one.
     */
    static String smxWhiteFile = "logo_wt.gif";
    static String smxBlackFile = "logo_bk.gif";

    private MessageBundle bundle;
    /**
     * imgBase is fixed here, so a later change to IMG_BASE is not seen by an existing instance;
     * for example, codeBase "/app/" and IMG_BASE "3/" give "/app/parts/3/".
     */
    public HtmlMsgTemplate(Locale locale) {
        this.bundle = new MessageBundle(baseNames, locale);
        this.imgBase = LoginServlet.codeBase+"parts/"+loginPanelDesign.getProperty("IMG_BASE");
    }

	/**
	Set up to html in the table.
	Output;Description of the set up
	**/
	public String setTblHeadImgTemp(int useSnsKind) throws IOException{
		String retStr = "";
		StringBuffer bufStr = new StringBuffer();

    // Picks the header image for the given kind, so useSnsKind 2 reads HEAD_IMG2; an empty value
    // falls back to HEAD_IMG0.
    String headImg = loginPanelDesign.getProperty("HEAD_IMG"+String.valueOf(useSnsKind));
    if(headImg.length()==0){
        headImg = loginPanelDesign.getProperty("HEAD_IMG0");
    }

		// Opens the outer table, which stays open until setTblFootImgTemp appends the final
		// "</table>".
		bufStr.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
		bufStr.append("<tr><td ");
    // The cell tag is left open after "<td " so that the branches below can add attributes to it.
    // When SHOW_HEADER is "on", the cell gets only a non-breaking space and no background image.
    if(loginPanelDesign.getProperty("SHOW_HEADER").equals("on")){
        bufStr.append(">");
        bufStr.append("&nbsp");
        bufStr.append("</td></tr>");
    }else{
        bufStr.append(" background=\"");
        // With STANDARD_PIC set to "on", the header image is taken from the common parts/0/ folder
        // instead of the design-specific imgBase.
        if(loginPanelDesign.getProperty("STANDARD_PIC").equals("on")){
            bufStr.append(LoginServlet.codeBase+"parts/0/");
        }else{
             bufStr.append(imgBase);
        }
        bufStr.append(headImg);
        bufStr.append("\" width=\"");
        bufStr.append(loginPanelDesign.getProperty("HEAD_W"));
        bufStr.append("\" height=\"");
        bufStr.append(loginPanelDesign.getProperty("HEAD_H"));
        bufStr.append("\" ");
        bufStr.append("class=\"copy\" ");

        // 会社ロゴ、著作権表記の表示切り替え
        if(!loginPanelDesign.getProperty("SHOW_SMX").equals("on") && !loginPanelDesign.getProperty("SMX_DISPLAY").equals("footer")){
            // [1] 著作権表記と会社ロゴを表示する。
            if(!loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") && !loginPanelDesign.getProperty("COPYRIGHT_DISPLAY").equals("footer")){
                bufStr.append("align=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_POSITION"));
                bufStr.append(">");
                bufStr.append("<font color=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_COLOR"));
                bufStr.append(">");
                // Copy_pln is looked up in this instance's locale bundle on every call.
                bufStr.append(bundle.getMessage("Copy_pln"));
                bufStr.append("</font>");
                bufStr.append("<img src=\"");

                bufStr.append(LoginServlet.codeBase+"parts/0/");
                // Both colour branches differ only in the logo file name, and each closes the cell
                // and the first row.
                if(loginPanelDesign.getProperty("SMX_COLOR").equals("black")){
                    bufStr.append(smxBlackFile+"\" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\">");
                    bufStr.append("</td></tr>");
                }else{
                    bufStr.append(smxWhiteFile+"\" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\">");
                    bufStr.append("</td></tr>");
                }
            // [2] 会社ロゴだけを表示する。
            }else{
                if(loginPanelDesign.getProperty("SMX_COLOR").equals("black")){
                    bufStr.append(" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\"");
                    bufStr.append(">");
                    bufStr.append("<img src=\"");

                    bufStr.append(LoginServlet.codeBase+"parts/0/");
                    bufStr.append(smxBlackFile+"\"");
                    bufStr.append(">");
                    bufStr.append("</td></tr>");
                }else{
                    bufStr.append(" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\"");
                    bufStr.append(">");
                    bufStr.append("<img src=\"");
                    bufStr.append(LoginServlet.codeBase+"parts/0/");
                    bufStr.append(smxWhiteFile+"\"");
                    bufStr.append(">");
                    bufStr.append("</td></tr>");
                }
            }
        }else{
            // [3] 著作権表記だけを表示する。
            if(!loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") && !loginPanelDesign.getProperty("COPYRIGHT_DISPLAY").equals("footer")){
                bufStr.append("align=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_POSITION"));
                bufStr.append(">");
                bufStr.append("<font color=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_COLOR"));
                bufStr.append(">");
                bufStr.append(bundle.getMessage("Copy_pln"));
                bufStr.append("</font>");
                bufStr.append("</td></tr>");
            // [4] 会社ロゴと著作権表記を表示しない。
            }else{
                // Neither item is shown, so the background cell is closed holding only a
                // non-breaking space.
                bufStr.append(">&nbsp</td></tr>");
            }
        }
    }

		// Opens the second row, which holds the inner table for the caller's content; it stays
		// open until the footer markup closes it.
		bufStr.append("<tr><td><table cellpadding=\"0\" cellspacing=\"0\" ");

    // 外枠線の表示、非表示の切り替え
    if(loginPanelDesign.getProperty("SHOW_OUTSIDE_BORDER").equals("on")){
        bufStr.append(" border=\"0\"");
    }else{
        bufStr.append(" border=\"1\"");
        bufStr.append("bordercolor=\"");
        bufStr.append(loginPanelDesign.getProperty("OUTSIDE_BORDER_COLOR"));
        bufStr.append("\" ");
    }
		bufStr.append("width=\"");
    bufStr.append(loginPanelDesign.getProperty("MAIN_W"));
		bufStr.append("\" height=\"");
    bufStr.append(loginPanelDesign.getProperty("MAIN_H"));
		// The "inner-panel" class gets its background colour or image from the rule built in
		// setCSSTemp.
		bufStr.append("\" class=\"inner-panel\">");

		retStr = bufStr.toString();

		return retStr;
	}

	/**
	Set up to html in the table.
	Output;Description of the set up
	**/
	public String setTblFootImgTemp(int useSnsKind) throws IOException{
		String retStr = "";
		StringBuffer bufStr = new StringBuffer();

    // Same fallback as the header: for example, useSnsKind 1 reads FOOT_IMG1, and an empty value
    // falls back to FOOT_IMG0.
    String footImg = loginPanelDesign.getProperty("FOOT_IMG"+String.valueOf(useSnsKind));
    if(footImg.length()==0){
        footImg = loginPanelDesign.getProperty("FOOT_IMG0");
    }


		// Closes the inner table and the row opened by setTblHeadImgTemp, so this output is only
		// well formed after that header output.
		bufStr.append("</table></td></tr>");
		bufStr.append("<tr><td ");
    if(loginPanelDesign.getProperty("SHOW_FOOTER").equals("on")){
        bufStr.append(">");
        bufStr.append("&nbsp");
        bufStr.append("</td></tr>");
    }else{
        bufStr.append(" background=\"");
        if(loginPanelDesign.getProperty("STANDARD_PIC").equals("on")){
            bufStr.append(LoginServlet.codeBase+"parts/0/");
        }else{
             bufStr.append(imgBase);
        }
        bufStr.append(footImg);
        bufStr.append("\" width=\"");
        bufStr.append(loginPanelDesign.getProperty("FOOT_W"));
        bufStr.append("\" height=\"");
        bufStr.append(loginPanelDesign.getProperty("FOOT_H"));
        bufStr.append("\" ");
        bufStr.append("class=\"copy\" ");

        // 会社ロゴ、著作権表記の表示切り替え
        if(!loginPanelDesign.getProperty("SHOW_SMX").equals("on") && !loginPanelDesign.getProperty("SMX_DISPLAY").equals("header")){
            // [1] 著作権表記と会社ロゴを表示する。
          if(!loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") && !loginPanelDesign.getProperty("COPYRIGHT_DISPLAY").equals("header")){
                bufStr.append("align=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_POSITION"));
                bufStr.append(">");
                bufStr.append("<font color=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_COLOR"));
                bufStr.append(">");
                bufStr.append(bundle.getMessage("Copy_pln"));
                bufStr.append("</font>");
                bufStr.append("<img src=\"");
                bufStr.append(LoginServlet.codeBase+"parts/0/");
                if(loginPanelDesign.getProperty("SMX_COLOR").equals("black")){
                    bufStr.append(smxBlackFile+"\" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\">");
                    bufStr.append("</td></tr>");
                }else{
                    bufStr.append(smxWhiteFile+"\" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\">");
                    bufStr.append("</td></tr>");
                }
            // [2] 会社ロゴだけを表示する。
            }else{
                if(loginPanelDesign.getProperty("SMX_COLOR").equals("black")){
                    bufStr.append(" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\"");
                    bufStr.append(">");
                    bufStr.append("<img src=\"");
                    bufStr.append(LoginServlet.codeBase+"parts/0/");
                    bufStr.append(smxBlackFile+"\"");
                    bufStr.append(">");
                    bufStr.append("</td></tr>");
                }else{
                    bufStr.append(" align=\"");
                    bufStr.append(loginPanelDesign.getProperty("SMX_POSITION"));
                    bufStr.append("\"");
                    bufStr.append(">");
                    bufStr.append("<img src=\"");
                    bufStr.append(LoginServlet.codeBase+"parts/0/");
                    bufStr.append(smxWhiteFile+"\"");
                    bufStr.append(">");
                    bufStr.append("</td></tr>");
                }
            }
        }else{
            // [3] 著作権表記だけを表示する。
            if(!loginPanelDesign.getProperty("SHOW_COPYRIGHT").equals("on") && !loginPanelDesign.getProperty("COPYRIGHT_DISPLAY").equals("header")){
                bufStr.append("align=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_POSITION"));
                bufStr.append(">");
                bufStr.append("<font color=");
                bufStr.append(loginPanelDesign.getProperty("COPYRIGHT_COLOR"));
                bufStr.append(">");
                bufStr.append(bundle.getMessage("Copy_pln"));
                bufStr.append("</font>");
                bufStr.append("</td></tr>");
            // [4] 会社ロゴと著作権表記を表示しない。
            }else{
                bufStr.append(">&nbsp</td></tr>");
            }
        }
    }
		// Closes the outer table opened by the header markup.
		bufStr.append("</table>");

		retStr = bufStr.toString();

		return retStr;
	}

  /**
  setCSSTemp CSSタグの設定.
  Input;Nothing
  Output;description of the setup
  **/
  public String setCSSTemp() throws IOException{
		String retStr = "";
		StringBuffer bufStr = new StringBuffer();

    // The rules are wrapped in HTML comment markers inside the style element.
    bufStr.append("<style type=\"text/css\"><!--");
    // Turns off input-method editing for the id and password fields.
    bufStr.append(".in_id, .in_pass { ime-mode:disabled; }");


		// The .msg and .stat rules share the same size and weight and differ only in colour,
		// MSG_COLOR against EMSG_COLOR.
		bufStr.append(".msg { text-align:center; background:transparent; border-style:none;");
		bufStr.append("color:");
        bufStr.append(loginPanelDesign.getProperty("MSG_COLOR"));
		bufStr.append("; ");
        bufStr.append(getSizeMsg());
        bufStr.append(" "+getBoldType()+"}");
		bufStr.append(".stat { text-align:center; background:transparent; border-style:none; color:");
        bufStr.append(loginPanelDesign.getProperty("EMSG_COLOR"));
		bufStr.append("; ");
        bufStr.append(getSizeMsg());
        bufStr.append(" "+getBoldType()+"}");
		// The body always gets BACKGROUND_COLOR_OUTSIDE. An image is added only when SHOW_BGIMAGE
		// is not "on" and BACKGROUND_IMAGE_RANGE is "outside" or "all", and each branch closes the
		// rule itself.
		bufStr.append("body { background-color:");
        bufStr.append(loginPanelDesign.getProperty("BACKGROUND_COLOR_OUTSIDE"));
        if(loginPanelDesign.getProperty("SHOW_BGIMAGE").equals("on")){
            bufStr.append("; }");
		}else{
            if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside") || loginPanelDesign.getProperty("BACKGROUND_IMAGE_RANGE").equals("all")){
                // A BACKGROUND_IMAGE_SHAPE of "single" draws one unrepeated image at a chosen
                // position; any other shape tiles it.
                if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_SHAPE").equals("single")){
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside")){
                        bufStr.append("; ");
                        bufStr.append("background-image:url(");
                        bufStr.append(imgBase);
                        bufStr.append(loginPanelDesign.getProperty("BACKGROUND_IMAGE"));
                        bufStr.append("); ");
                        bufStr.append("background-repeat:no-repeat;");
					}else{
                        bufStr.append("; ");
                        bufStr.append("background-image:url(");
                        bufStr.append(imgBase);
                        bufStr.append(loginPanelDesign.getProperty("BACKGROUND_IMAGE"));
                        bufStr.append("); ");
                        bufStr.append("background-repeat:no-repeat;");
					}
                    // Position mapping: "center" gives 50% 50%, "left_on" gives 0% 0%,
                    // "left_under" gives 0% 100% and "right_on" gives 100% 0%. Any other value,
                    // empty included, gives 100% 100%.
                    bufStr.append("background-position:");
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("center")){
                        bufStr.append("50% 50%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_on")){
                        bufStr.append("0% 0%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_under")){
                        bufStr.append("0% 100%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("right_on")){
                        bufStr.append("100% 0%");
					}else{
                        bufStr.append("100% 100%");
					}
                    bufStr.append(";}");
				}else{
                    // Tiling direction: "vertical_left" and "vertical_right" repeat along y at
                    // that edge, while "horizontal_on" and "horizontal_under" repeat along x at
                    // the top or bottom. Any other value repeats in both directions with no
                    // position set.
                    bufStr.append("; ");
                    bufStr.append("background-image:url(");
                    bufStr.append(imgBase);
                    bufStr.append(loginPanelDesign.getProperty("BACKGROUND_IMAGE"));
                    bufStr.append("); ");
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_left")){
                        bufStr.append("background-position:left;");
                        bufStr.append("background-repeat:repeat-y");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_right")){
                        bufStr.append("background-position:right;");
                        bufStr.append("background-repeat:repeat-y");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_on")){
                        bufStr.append("background-position:top;");
                        bufStr.append("background-repeat:repeat-x");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_under")){
                        bufStr.append("background-position:bottom;");
                        bufStr.append("background-repeat:repeat-x");
                    }else{
                        bufStr.append("background-repeat:repeat");
					}
                    bufStr.append(";}");
				}
			}else{
                bufStr.append("; }");
            }
        }
        // Table cells take FONT_COLOR and the bold setting, and .copy then overrides this with a
        // fixed 9pt normal weight for the header and footer text.
        bufStr.append("td {color:");
        bufStr.append(loginPanelDesign.getProperty("FONT_COLOR"));
		bufStr.append(";"+getBoldType()+"}");
		bufStr.append(".copy{");
		bufStr.append("font-size:9pt;");
		bufStr.append("font-weight:normal;}");
		bufStr.append(".btnCustom{");
		bufStr.append(getSizeMsg());
		bufStr.append(getBoldType());
		bufStr.append("}");
		bufStr.append(".inputCustom{");
		bufStr.append(getSizeMsg());
		bufStr.append("}");

        // When SHOW_BGIMAGE is "on", the inner panel gets only BACKGROUND_COLOR_INSIDE.
        bufStr.append(".inner-panel {");
        if(loginPanelDesign.getProperty("SHOW_BGIMAGE").equals("on")){
		    bufStr.append("background-color:");
            bufStr.append(loginPanelDesign.getProperty("BACKGROUND_COLOR_INSIDE"));
            bufStr.append(";");
            bufStr.append("}");
        }else{
            // When the range is "all", no inside colour is written, so the panel has no background
            // of its own and the image is set on the body alone.
            if(!loginPanelDesign.getProperty("BACKGROUND_IMAGE_RANGE").equals("all")){
                bufStr.append("background-color:");
                bufStr.append(loginPanelDesign.getProperty("BACKGROUND_COLOR_INSIDE"));
                bufStr.append(";");
		    }
            // The panel gets its own image only when the range is "inside", using the same shape,
            // position and direction mappings as the body rule.
            if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_RANGE").equals("inside")){
                bufStr.append("background-image:url(");
                bufStr.append(imgBase);
                bufStr.append(loginPanelDesign.getProperty("BACKGROUND_IMAGE"));
                bufStr.append("); ");
                if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_SHAPE").equals("single")){
                    bufStr.append("background-repeat:no-repeat;");
                    bufStr.append("background-position:");
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("center")){
                        bufStr.append("50% 50%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_on")){
                        bufStr.append("0% 0%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_under")){
                        bufStr.append("0% 100%");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_POSITION").equals("right_on")){
                        bufStr.append("100% 0%");
					}else{
                        bufStr.append("100% 100%");
					}
                    bufStr.append(";}");
                }else{
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_left")){
                        bufStr.append("background-position:left;");
                        bufStr.append("background-repeat:repeat-y");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_right")){
                        bufStr.append("background-position:right;");
                    bufStr.append("background-repeat:repeat-y");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_on")){
                        bufStr.append("background-position:top;");
                        bufStr.append("background-repeat:repeat-x");
                    }else
                    if(loginPanelDesign.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_under")){
                        bufStr.append("background-position:bottom;");
                        bufStr.append("background-repeat:repeat-x");
                    }else{
                        bufStr.append("background-repeat:repeat");
					}
                    bufStr.append(";}");
				}
			}else{
                // Closes the inner-panel rule when no image is added.
                bufStr.append(" }");
            }
        }
        bufStr.append("--></style>");

		retStr = bufStr.toString();
		return retStr;
	}

    /**
    font-sizeの設定.
    Input;Nothing
    **/
    private String getSizeMsg() {
		// FONT_SIZE values "2", "3" and "4" give 12, "5" gives 15, and any other value, empty
		// included, gives 18; for example, "5" yields "font-size:15;".
		String size = "";

        size += "font-size:";
        if(loginPanelDesign.getProperty("FONT_SIZE").equals("2")){
            size += "12;";
        }else if(loginPanelDesign.getProperty("FONT_SIZE").equals("3")){
            size += "12;";
		}else if(loginPanelDesign.getProperty("FONT_SIZE").equals("4")){
            size += "12;";
		}else if(loginPanelDesign.getProperty("FONT_SIZE").equals("5")){
            size += "15;";
		}else{
			size += "18;";
		}
        return size;
		}

	/**
	bold-typeの設定.
	**/
	private String getBoldType(){
		// Returns an empty string unless BOLD_TYPE is "on", so callers can append the result
		// without checking it.
		String bold = "";
        if(loginPanelDesign.getProperty("BOLD_TYPE").equals("on")){
            bold = "font-weight:bold;";
        }
        return bold;
	}

	/**
	setBtnImgNameTemp
	Set up to html in the table.
	Output;Description of the set up
	**/
	public String setBtnImgNameTemp(int btnCnt) throws IOException{
		String retStr = "";
		StringBuffer bufStr = new StringBuffer();

		// Produces JavaScript statements rather than HTML: a path string assigned to imgBase, then
		// an array assigned to img.
		bufStr.append("\timgBase = \"");
    // MATRIX_DESIGN "matrix_design0" selects btn0 and "matrix_design1" selects btn1, while any
    // other value selects btn2. A MATRIX_SIZE of "0" picks M and any other value picks L; for
    // example, design1 with size 0 gives codeBase+"parts/0/btn/btn1/M/".
    if(loginPanelDesign.getProperty("MATRIX_DESIGN").equals("matrix_design0")){
        if(loginPanelDesign.getProperty("MATRIX_SIZE").equals("0")){
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn0/M/");
        }else{
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn0/L/");
        }
    }else if(loginPanelDesign.getProperty("MATRIX_DESIGN").equals("matrix_design1")){
        if(loginPanelDesign.getProperty("MATRIX_SIZE").equals("0")){
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn1/M/");
        }else{
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn1/L/");
        }
    }else{
        if(loginPanelDesign.getProperty("MATRIX_SIZE").equals("0")){
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn2/M/");
        }else{
            bufStr.append(LoginServlet.codeBase+"parts/0/btn/btn2/L/");
        }
    }
    bufStr.append("\";");
    bufStr.append("\timg = new Array(");

    // Lists the values of BTN0 through BTN(btnCnt-1) as quoted strings, so btnCnt 3 yields new
    // Array("…", "…", "…"). A zero or negative count yields "new Array()", an empty array.
    if(btnCnt>0){
        bufStr.append("\"");
        bufStr.append(loginPanelDesign.getProperty("BTN0"));
        bufStr.append("\"");
        for(int i=1; i<btnCnt; i++){
            bufStr.append(", \"");
            bufStr.append(loginPanelDesign.getProperty("BTN"+String.valueOf(i)));
            bufStr.append("\"");
        }
    }

    bufStr.append(");");
    retStr = bufStr.toString();
    return retStr;
	}
}
