/*
 * Connects to a remote JVM over JMX/RMI and collects several groups of metrics, then prints one
 * status result and exits 0 or 1. The groups are operating system, runtime, threads, class
 * loading, memory, GC and Tomcat session metrics, each read by its own PrintStat collector.
 * Arguments are host, port, log mode, server kind and an optional context path. Each collector's
 * print() text is appended to sb in a fixed order, and each failing collector adds a short prefix
 * and its messages to sbError. The static log mode is set through PrintStat.setLogmode before any
 * collector formats data, because setData reads it.
 */
package jp.co.caldabex.nanako.monitor;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MonitorToSmxJava {
	/**
	 * mainメソッド
	 *
	 * @param args コマンドライン引数
	 */
	public static void main(String[] args) {
		//0.コマンドライン引数0:ホスト名, 1:リモートポート, 2:ログモード
		// , 3:サーバ種別
		// , 4:CatalinaPath
		String server = null;
		String smxSllPath = null;
		// CSV is the default layout unless the third argument is exactly "detail".
		byte logmode = PrintStat.PRINT_MODE_CSV;
		// Exactly 4 or 5 arguments are accepted; any other count prints "ERROR option" and exits 1
		// before any argument is read, so args[0] to args[3] below are always present.
		if (args.length == 4 || args.length == 5) {
		} else {
			System.err.print("ERROR option");
			System.exit(1);
		}
		  
		//1.リモートJMX接続作業
		//JMXService-URLの設定
		//値を設定
		String urlstr = "service:jmx:rmi:///jndi/rmi://" + args[0] + ":" + args[1] + "/jmxrmi";
		if (args[2].equals("detail")) {
			logmode = PrintStat.PRINT_MODE_DETAIL;
		} else if(args[2].equals("csv")) {
			logmode =  PrintStat.PRINT_MODE_CSV;
		} else {
			logmode =  PrintStat.PRINT_MODE_CSV;
		}
		server = args[3];
		//CatalinaPath
		if (args.length == 5) {
			// An empty fifth argument leaves smxSllPath null, so PrintCatalinaStat records no
			// extra context path.
			if (!args[4].equals("")) {
				smxSllPath = args[4];
			}
		}

		// Must come before the first print() call, since every collector formats its values
		// according to this static mode.
		PrintStat.setLogmode(logmode);

		JMXConnector conn	          = null;
		MBeanServerConnection msc     = null;
		StringBuilder         sb      = new StringBuilder();
		StringBuilder         sbItems = new StringBuilder();
		StringBuilder         sbError = new StringBuilder();
		boolean               isError = false;

		try {
			try {
				//JMXServiceURLの生成
				JMXServiceURL url    = new JMXServiceURL(urlstr);
				// Either connection failure prints the error and exits 1 at once, so the
				// collectors below never run with a null connection.
				conn = JMXConnectorFactory.connect(url);
				msc = conn.getMBeanServerConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				isError = true;
				//リモート接続失敗の場合は処理を終了する
				System.err.print("ERROR MalformedURLException:" + e.getMessage());
				//Mainスレッドを終了する
				System.exit(1);
			} catch (IOException e) {
				e.printStackTrace();
				isError = true;
				//リモート接続失敗の場合は処理を終了する
				System.err.print("ERROR IOException:" + e.getMessage());
				//Mainスレッドを終了する
				System.exit(1);
			}

			//2.ObjectName指定取得
			//OperatingSystem取得
			PrintOsStat printOsStat = new PrintOsStat(msc);
			sb.append(printOsStat.print());
			// In the CSV layouts a comma ends each block so the blocks join into one row; DETAIL
			// blocks already end each item with a newline.
			if (logmode != PrintStat.PRINT_MODE_DETAIL) {
				sb.append(",");
			}
			// In header mode the item names are gathered in the same order as the values, so the
			// header columns line up with the data row.
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printOsStat.getItems()); 
				sbItems.append(",");
			}

			// Error text is tagged per collector; an OS attribute failure gives, for example,
			// "O:ANFE:<message>".
			if (printOsStat.isError()) {
				isError = true;
				sbError.append("O:");
				sbError.append(printOsStat.getErrorMesage());
			}
			
			//RunTime取得
			PrintRunTimeStat printRunTimeStat = new PrintRunTimeStat(msc);
			sb.append(printRunTimeStat.print());
			if (logmode != PrintStat.PRINT_MODE_DETAIL) {
				sb.append(",");
			}
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printRunTimeStat.getItems()); 
				sbItems.append(",");
			}
			if (printRunTimeStat.isError()) {
				isError = true;
				sbError.append("R:");
				sbError.append(printRunTimeStat.getErrorMesage());
			}

			//Threading取得
			PrintThreadStat printThreadStat = new PrintThreadStat(msc);
			sb.append(printThreadStat.print());
			if (logmode != PrintStat.PRINT_MODE_DETAIL) {
				sb.append(",");
			}
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printThreadStat.getItems()); 
				sbItems.append(",");
			}
			if (printThreadStat.isError()) {
				isError = true;
				sbError.append("T:");
				sbError.append(printThreadStat.getErrorMesage());
			}

			//ClassLoading取得
			PrintClassStat printClassStat = new PrintClassStat(msc);
			sb.append(printClassStat.print());
			if (logmode != PrintStat.PRINT_MODE_DETAIL) {
				sb.append(",");
			}
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printClassStat.getItems()); 
				sbItems.append(",");
			}
			if (printClassStat.isError()) {
				isError = true;
				sbError.append("C:");
				sbError.append(printClassStat.getErrorMesage());
			}

			//Memory取得
			PrintMemoryStat printMemoryStat = new PrintMemoryStat(msc);
			sb.append(printMemoryStat.print());
			if (logmode != PrintStat.PRINT_MODE_DETAIL) {
				sb.append(",");
			}
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printMemoryStat.getItems()); 
				sbItems.append(",");
			}
			if (printMemoryStat.isError()) {
				isError = true;
				sbError.append("M:");
				sbError.append(printMemoryStat.getErrorMesage());
			}


			//GC取得
			PrintGCStat pstat = null;
			// PrintGCStat can throw IOException. It is caught here and recorded as a GC error, so
			// the Catalina block is still gathered and printed.
			try {
				pstat = new PrintGCStat(msc);
				sb.append(pstat.print());
				if (logmode != PrintStat.PRINT_MODE_DETAIL) {
					sb.append(",");
				}
				if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
					sbItems.append(pstat.getItems()); 
					sbItems.append(",");
				}
				if (pstat.isError()) {
					isError = true;
					sbError.append("GC:");
					sbError.append(pstat.getErrorMesage());
				}
			} catch (IOException e) {
				e.printStackTrace();
				isError = true;
				sbError.append("GC:");
				sbError.append("IOE:" + e.getMessage());
			}

			//Catalina取得
			PrintCatalinaStat printCatalinaStat = new PrintCatalinaStat(msc);
			// The Catalina block is last, so it ends the row with "\n" instead of a comma. In
			// header mode the header line is printed here, before the status and data.
			sb.append(printCatalinaStat.print(server, smxSllPath));
			sb.append("\n");
			if (logmode == PrintStat.PRINT_MODE_HEADER_CSV) {
				sbItems.append(printCatalinaStat.getItems()); 
				sbItems.append("\n");
				System.out.print(sbItems.toString());
			}
			if (printCatalinaStat.isError()) {
				isError = true;
				sbError.append("CA:");
				sbError.append(printCatalinaStat.getErrorMesage());
			}

			//結果出力
			if (!isError) {
				//接続処理が正常終了の場合
				System.out.print("OK");
				// A CSV success prints "OK," followed by the row; DETAIL prints "OK" on its own
				// line, then one "item:value" line per item.
				if (logmode == PrintStat.PRINT_MODE_DETAIL) {
					System.out.println("");
				} else {
					System.out.print(",");
				}
				System.out.print(sb.toString());
				//Mainスレッドを終了する
				System.exit(0);
			} else {
				//接続処理が正常終了以外の場合
				System.err.print("ERROR " + sbError.toString());
				// On failure the tagged messages go to stderr, but the data collected so far (with
				// "-" placeholders) still goes to stdout before exit 1.
				if (logmode == PrintStat.PRINT_MODE_DETAIL) {
					System.out.println("");
				} else {
					System.out.print(",");
				}
				System.out.print(sb.toString());
				System.exit(1);
			}
		} finally {
			// 3.close
			try {
				// Any error while closing the connection is ignored.
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
