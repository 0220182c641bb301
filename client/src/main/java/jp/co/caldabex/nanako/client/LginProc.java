/*
 * Runs the two-step login screen inside the applet panel nako. In phase 0 a valid login ID is
 * posted with the request code LOGIN or CHANGE to doChallengeCode. A successful reply supplies the
 * configuration type and challenge, which are stored in kpMsg; phase 1 then shows the password
 * screen with image boxes built from them. Phase 1 hashes the typed password with the challenge
 * and posts it to doPasswordCheck. Each reply's reference number is copied into kpMsg so the next
 * request carries it, and evProc reports the outcome to the applet as 0 (restart), 2 (stay) or 3
 * (next screen).
 */
package jp.co.caldabex.nanako.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 *<p>タイトル: LginProc</p>
 *<p>説明: ログイン処理クラス</p>
 */
public class LginProc extends StatProc {

    // フェーズ
    private static final int LOGIN = 0;
    private static final int PASS = 1;

    /** 変更ボタン */
    private Button chOkBut = new Button("変更");

    /**
     * 構築
     *
     * @param nanakoObj ＦＬＯＷ処理
     */
    protected LginProc(NanakoApplet nanakoObj) {
        super(nanakoObj);

        // フェーズ
        phs = 0;

        // 画面描画
        dspLginIn();

        // コンポーネントリスト作成
        {
            // テキストボックス
            TextField txtLst[] = {lgTxt,psTxt};
            // ボタン
            Button butLst[] = {lgOkBut,chOkBut,psOkBut,psCanBut};
            // チェックボックス
            Checkbox chkLst[] = {ecChk};

            addList(txtLst);
            addList(butLst);
            addList(chkLst);
        }
    }

    /**
     * ログイン画面
     */
    private void dspLginIn() {

        //
        // コンポーネント作成
        //
        // ログインＩＤ
        Panel lgPan = new Panel();
        Label lgLab = new Label("ログインID:",Label.RIGHT);
        // キャンセル
        Panel rcPan = new Panel();
        Label rcLab = new Label("キャンセルの場合は ブラウザ の戻るボタンを押して下さい",Label.CENTER);
        // ステータス
        Panel stPan = new Panel();
        Label ttLab = new Label("",Label.CENTER);

        // FlowLayout places these left to right in array order: label, ID field, OK button, then
        // the change-password button.
        Component lgCmp[] = {lgLab,lgTxt,lgOkBut,chOkBut};
        Component rcCmp[] = {null,null,rcLab,null,null};
        Component stLgCmp[] = {lgPan,stLab,ttLab};
        // GridLayout(0, 1) makes a single column with one equal-height row per component; as the
        // first entry, the new empty Panel gives a blank row above the status panel.
        Component phLgCmp[] = {new Panel(),stPan,rcPan};

        addComp(new FlowLayout(), lgPan, lgCmp);
        addComp(new BorderLayout(), rcPan, rcCmp);
        lgTxt.setText("");
        addComp(new GridLayout(0, 1), stPan, stLgCmp);
        stLab.setText("");
        // ttLab holds the fixed prompt, while stLab, drawn in red, carries the validation,
        // progress and server error text.
        ttLab.setText("ログインＩＤを入力して下さい");
        stLab.setForeground(Color.red);
        addComp(new GridLayout(0, 1), nako, phLgCmp);

        // コンポーネントセット
        lgTxt.requestFocus();
        // 全体再描画
        nako.validate();
    }

    /**
     * パスワード画面
     */
    private void dspPswdIn() {

        //
        // コンポーネント作成
        //
        // パスワード
        Panel psPan = new Panel();
        Label psLab = new Label("パスワード:",Label.RIGHT);
        // エコーチェック
        Panel ecPan = new Panel();

        // ステータス
        Panel stPan = new Panel();
        Label ttLab = new Label("",Label.CENTER);

        Component psCmp[] = {psLab,psTxt,psOkBut,psCanBut};
        Component ecCmp[] = {ecChk};
        Component stPsCmp[] = {psPan,stLab,ttLab,ecPan};
        Component phPsCmp[] = {boxPan,stPan};

        // コンフィグチェック
        byte[][][] boxImg = new byte[kpMsg.getConftype()][4][4];
        // boxImg is allocated as conftype × 4 × 4 before being filled from the configuration type
        // and challenge, so conftype must not be negative; the result is then passed to boxDraw
        // together with boxPan.
        Util util=new Util();
        util.getDispBoxImage(kpMsg.getConftype(),kpMsg.getChallenge(),boxImg);
        boxDraw(boxPan, boxImg);

        // パスワード
        addComp(new FlowLayout(), psPan, psCmp);
        // The field is cleared every time this screen is drawn, including the redraw after a
        // refused password.
        psTxt.setText("");

        // エコーチェック
        addComp(new FlowLayout(FlowLayout.RIGHT), ecPan, ecCmp);
        // Applies the checkbox's current state to the field right away, so a redrawn password
        // screen keeps the chosen echo mode.
        chgEcho(psTxt,ecChk);

        // ステータス
        addComp(new GridLayout(0, 1), stPan, stPsCmp);
        stLab.setText("");
        ttLab.setText("パスワードを入力して下さい");
        stLab.setForeground(Color.red);

        // 全体配置
        addComp(new GridLayout(0, 1), nako, phPsCmp);

        // コンポーネントセット
        psTxt.requestFocus();
        // 全体再描画
        nako.validate();
    }

    /**
     * アクションイベント処理
     *
     * @param evObj イベント
     * @return フロー 0:最初から 2:待機 3:次画面
     */
    protected int evProc(Object evObj){
        // Phase 0 never changes flow; it only switches to phase 1 internally, so while on the ID
        // screen this method always returns 2 and the applet stays on it.
        int flow = 2;

        switch (phs) {
            // ログイン
            case 0:
                // 次画面
                if (evObj == lgOkBut || evObj == lgTxt) {
                    prcLgin();
                }
                // パスワード変更
                else if (evObj == chOkBut) {
                    // Selecting process 1 before prcLgin makes it send CHANGE and makes the applet
                    // use the login-then-change sequence after NEXT. The value is not reset if
                    // prcLgin then rejects the ID.
                    nako.setProc(1);
                    prcLgin();
                }
                break;
            // パスワード
            case 1:
                // 次画面
                if (evObj == psOkBut || evObj == psTxt) {
                    flow = prcPswd();
                }
                // キャンセル
                else if (evObj == psCanBut) {
                    // 0 is START, which makes the applet reset to process 0 and build a fresh
                    // login screen.
                    flow = 0;
                }
                // エコーチェック
                else if (evObj == ecChk) {
                    chgEcho(psTxt,ecChk);
                }
                // パスワードボックス
                else if (evObj instanceof ImgButton) {
                    // An accepted image button appends its comment text to the password field, so
                    // clicking boxes types the password.
                    if(isActBtn((ImgButton)evObj,boxPan)){
                        // 説明文引き渡し
                        psTxt.setText(psTxt.getText() + ((ImgButton)evObj).getComment());
                    }
                }
                break;
        }

        return flow;
    }

    /**
     * ログイン処理
     */
    private void prcLgin(){

        // 入力されたログインＩＤの取得
        String LoginID = lgTxt.getText();

        // エラー対策
        // 空の場合は入力を促す
        if (LoginID.length() <= 0) {
            stLab.setText("ログインＩＤを入力して下さい");
            return;
        }

        // 入力データ半角英数字チェック
        if (isCode(LoginID) == false) {
            stLab.setText("半角英数字を入力してください");
            return;
        }

        //　要求コード
        String send = "";
        // Process 0 gives LOGIN and 1 gives CHANGE; any other value leaves the code empty.
        int proc = nako.getProc();
        // ログイン
        if (proc == LOGIN) {
            send = "LOGIN";
        }
        // パスワード変更
        else if(proc == 1){
            send = "CHANGE";
        }
        // 送信文字列組み立て
        send = LoginID + "\t" + send;
        // 通信中とする
        stLab.setText("通信中...");

        // POST送信
        String ref = kpMsg.getReferenceNo();
        // For ID abc with process 0, the body is abc, a tab, then LOGIN. The current reference
        // number travels in the query string, and the reply is cast to Message.
        Message msg =(Message)nako.spkMsg(send,"?PROC=doChallengeCode&REF=" + ref);

        // 通信エラー
        if(msg == null){
            // spkMsg returns null on any caught network or deserialization failure.
            stLab.setText("通信エラー");
            return;
        }
        // 参照No設定
        kpMsg.setReferenceNo(msg);
        // エラー処理
        if (! msg.getResult()) {
            stLab.setText(msg.getEmsg());
            // On a refused ID, the field is cleared and the screen stays in phase 0 showing the
            // server's message.
            lgTxt.setText("");
        }
        else{
            // コンフィグ設定
            kpMsg.setConftype(msg.getConftype());
            // チャレンジ設定
            kpMsg.setChallenge(msg.getChallenge());
            // フェーズ更新
            phs = 1;
            // 画面描画
            dspPswdIn();
        }
    }

    /**
     * パスワード処理
     */
    private int prcPswd(){

        // 入力されたパスワードの取得
        String password = psTxt.getText();

        // エラー対策
        // 空の場合は入力を促す
        if (password.length() <= 0) {
            stLab.setText("パスワードを入力して下さい");
            // 2 is IDLE: the screen stays so the user can retry.
            return NanakoApplet.IDLE;
        }

        // 入力データ半角英数字チェック
        if (isCode(password) == false) {
            stLab.setText("半角英数字を入力してください");
            return NanakoApplet.IDLE;
        }

        // ハッシュ値生成
        Util util=new Util();
        // The plain password is replaced by the hash result for the current challenge, and only
        // that value goes into the request body, followed by a tab and TRUE.
        password = util.getHash(password,kpMsg.getChallenge());

        // 送信文字列組み立て
        String send = password + "\t" + "TRUE";
        // 通信中とする
        stLab.setText("通信中...");

        // POST送信
        Message msg =(Message)nako.spkMsg(send,"?PROC=doPasswordCheck&REF=" + kpMsg.getReferenceNo());

        // 通信エラー
        if (msg == null) {
            stLab.setText("通信エラー");
            return NanakoApplet.IDLE;
        }
        // 参照No設定
        kpMsg.setReferenceNo(msg);
        // エラー処理
        if (! msg.getResult()) {

            // チャレンジ設定
            kpMsg.setChallenge(msg.getChallenge());
            // フェーズ更新
            phs = 1;
            // 画面描画
            dspPswdIn();

            // The error text is set after dspPswdIn because the redraw clears stLab. The server's
            // new challenge has already replaced the old one, so the image boxes are rebuilt for
            // it.
            stLab.setText(msg.getEmsg());
            return NanakoApplet.IDLE;
        }

        // 3 is NEXT, telling the applet to move to the next screen of the current process.
        return NanakoApplet.NEXT;
    }
}
