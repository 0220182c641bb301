/*
 * Prepares the network settings input page. After the login check, it copies the host, domain,
 * gateway and DNS request parameters into a system model. For each of ETH_NUM interfaces it copies
 * the IP, netmask and ONBOOT values into a per-interface model, then forwards everything to the
 * input JSP as SMS, SML and ETH_NUM.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SystemNetworkInput extends CommonController {
	private Logger logger = Logger.getLogger(this.getClass().getName());

	public SystemNetworkInput() throws Exception{
		super("SystemNetworkInput");
	}

	@Override
	public void finalize() throws Throwable{
		super.finalize();
		return;
	}

	public void processRequest(Hashtable params,
							   HttpServletRequest req,
							   HttpServletResponse res,
							   ServletConfig config)
		throws ServletException, IOException, CommonException, Exception{

		// 基底クラスの処理を実行
		super.processRequest(params, req, res, config);

		logger.info("SystemNetworkInput Start");

		HttpSession session = req.getSession(false);
		// A missing session is treated the same as a missing LOGIN attribute, and both throw
		// SYS005.
		String loginStr = (session == null) ? null : (String)session.getAttribute("LOGIN");
		if (loginStr == null) { // ログインチェック
			throw new CommonException("SYS005");
		}

		// Built with false, whereas the entry controller passes true and later reads validation
		// errors from its model; no errors are read here.
		SystemNetworkModel sys_model = new SystemNetworkModel(false);

		sys_model.setHostname((String)params.get("HOSTNAME"));
		// These parameter names have no underscores (DOMAINNAME, DEFAULTGATEWAY and so on), unlike
		// the names the entry controller reads.
		sys_model.setDomainName((String)params.get("DOMAINNAME"));
		sys_model.setDefaultGateway((String)params.get("DEFAULTGATEWAY"));
		sys_model.setDnsPrimary((String)params.get("DNSPRIMARY"));
		sys_model.setDnsSecondary((String)params.get("DNSSECONDARY"));

		logger.debug("[DATA]sys_model-Host=" + sys_model.getHostname());
		logger.debug("[DATA]sys_model-Domain=" + sys_model.getDomainName());
		logger.debug("[DATA]sys_model-DefaultGW=" + sys_model.getDefaultGateway());
		logger.debug("[DATA]sys_model-DNSPrimary=" + sys_model.getDnsPrimary());
		logger.debug("[DATA]sys_model-DNSSecondary=" + sys_model.getDnsSecondary());

		// A missing or non-numeric ETH_NUM makes parseInt throw before any interface is read.
		int eth_num = Integer.parseInt((String)params.get("ETH_NUM"));

		SystemNetworkIfcfgModel ifcfg_model = null;
		List modelList = new ArrayList();

		for(int i = 0; i < eth_num; i++){
			ifcfg_model = new SystemNetworkIfcfgModel(false, i);

			ifcfg_model.setIp((String)params.get("IP" + Integer.toString(i)));
			ifcfg_model.setNetmask((String)params.get("NETMASK" + Integer.toString(i)));
			// ONBOOTn is stored as received, including null when absent, with no conversion to
			// "yes" or "no".
			ifcfg_model.setOnboot((String)params.get("ONBOOT" + Integer.toString(i)));

			logger.debug("[DATA]sys_model-IP" + i + "=" + ifcfg_model.getIp());
			logger.debug("[DATA]sys_model-Netmask" + i + "=" + ifcfg_model.getNetmask());
			logger.debug("[DATA]sys_model-Onboot" + i + "=" + ifcfg_model.getOnboot());

			modelList.add(i, ifcfg_model);
		}

		//入力値をJSPへ渡す
		req.setAttribute("SMS", sys_model);													// JSPへ渡す
		req.setAttribute("SML", modelList);													// JSPへ渡す
		// The list size always equals the parsed ETH_NUM here, and it is passed back as a string
		// attribute.
		req.setAttribute("ETH_NUM", Integer.toString(modelList.size()));					// JSPへ渡す

		ServletContext sc = config.getServletContext();										// ServletContextを取得
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SYSTEM_NETWORK_INPUT")).forward(req, res);

		logger.info("SystemNetworkInput END");
	}
}
