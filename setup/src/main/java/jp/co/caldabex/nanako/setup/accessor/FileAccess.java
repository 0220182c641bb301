/*
 * Reads and writes the setup tool's per-server configuration as KEY=value files, converting
 * between those files and model objects. Readers build paths such as <SETUP_HOME
 * dir>gsb3_<fileKey>.props for auth1, auth2, gsb1..gsb8 and isb1..isb2, load them with
 * java.util.Properties and mostly pass each value through dequateForProps to strip its quoting.
 * Missing files become null or placeholder models numbered 0, so the GSB and ISB lists stay
 * positional: slot i holds server i+1 or a placeholder. Writers assemble KEY="value" lines in a
 * StringBuffer from those models and hand them to writeInFile, which keeps a .bak copy of any old
 * file until the new content is written. A separate setup.properties under SETUPKEY_HOME is read
 * and edited one key at a time.
 */
package jp.co.caldabex.nanako.setup.accessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**************************************************************************************
 * FileAccess
 *
 *
 **************************************************************************************/
public class FileAccess
{
	/**
	 * Per-instance log4j logger named after the runtime class, so a subclass logs under its own
	 * name.
	 */
	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Application-property key for the directory holding setup.properties; its value is joined
	 * directly to the file name, so it must end in a path separator.
	 */
	public final String SETUPKEY_HOME 		= "SETUPKEY_HOME";
	public final String CONFIGURE 			= "CONFIGURE";
	/**
	 * Application-property key for the directory of the per-server files; every path here is that
	 * value followed directly by a prefix such as gsb3_, so it needs its trailing separator.
	 */
	public final String SETUP_HOME 			= "SETUP_HOME";
	/**
	 * Server prefixes for the primary and secondary authentication files, as in auth1_<key>.props;
	 * the same strings are passed as the server argument of getCertPropsModel.
	 */
	public final String PRI_AUTH 			= "auth1";
	public final String SEC_AUTH 			= "auth2";
	/**
	 * Appended by the readers and existence checks only; the writers add no suffix, so their
	 * FileKey argument fixes the full file name.
	 */
	public final String PROPS 				= ".props";
	/**
	 * Also tested with startsWith in getCertPropsModel to choose the FQDN and outbound-certificate
	 * handling.
	 */
	public final String GSB		 			= "gsb";
	public final String ISB					= "isb";
	public final String ORG					= ".org";
	public final String SETUP				= "setup";
	public final String INPUT				= "input";
	/**
	 * GSB slot count; loops run 1..GSB_MAX inclusive, so GSB readers always return eight entries.
	 */
	public final int  GSB_MAX 				= 8;
	public final int  ISB_MAX 				= 2;
	/**
	 * Equals 2 + GSB_MAX + ISB_MAX, the number of entries getCertPropsModelList returns.
	 */
	public final int  SERVERMAX 			= 12;

	/**************************************************************************************
	 *
	 * Constructor
	 *
	 **************************************************************************************/
	public FileAccess()
	{}

	/**************************************************************************************
	 *
	 * finalize
	 *
	 **************************************************************************************/
	public void finalize()throws Throwable
	{
	}


	/**************************************************************************************
	 * fileDelete
	 *
	 * ファイル削除
	 *
	 **************************************************************************************/
	public void fileDelete(String filename)throws CommonException
	{
		// A missing file is not an error and the method returns normally; only a failed delete of
		// an existing file is logged and raised as a CommonException with an empty message.
		File file = new File(filename);
		if (file.exists())
		{
			if (!file.delete())
			{
				logger.error("fileDelete fail, filename=" + filename);
				throw new CommonException("");
			}
		}
		return;
	}

	public boolean fileExists(String filename)
	{
		// True for any existing path, file or directory, as File.exists reports; readability is
		// not checked.
		File setFile = new File(filename);
		if(setFile.exists())
		{
			return true;
		}
		return false;
	}
	
	public void fileOverwrite(String filename1, String filename2)throws IOException
	{
		// Replaces filename2 with a copy of filename1, keeping filename2's old content as
		// filename2.org while the copy runs.
		String strBakName = filename2 + ".org";
		File bakFile = new File(strBakName);
		File oldFile = new File(filename1);
		File newFile = new File(filename2);
		try
		{
			logger.debug("fileOverwrite , fromfile=" + filename2 + ",tofile=" + strBakName);
			// The backup is taken only when the target exists. fileCopy throws if its source is
			// missing, so a nonexistent filename1 raises IOException in the next copy, which is
			// logged and rethrown with the .org file left in place.
			if (newFile.exists())
			{
				fileCopy(newFile, bakFile);
			}
			logger.debug("fileOverwrite , fromfile=" + filename1 + ",tofile=" + filename2);
			fileCopy(oldFile, newFile);
			// The backup is removed only after the copy has returned; the delete result is
			// ignored.
			if (bakFile.exists())
			{
				bakFile.delete();
			}
		} catch (IOException ioe)
		{
			logger.error("fileOverwrite Error, filename1=" + filename1 + ",filename2=" + filename2);
			throw ioe;
		}
	}
	
	public void writeInBynaryFile(String filename, byte[] b)throws CommonException, IOException
	{
		String strNewName = "";
		String strOldFile = "";
		
		strNewName 	= filename;
		// Write-with-backup sequence shared with writeInFile and writeInProps: copy an existing
		// target to <name>.bak, delete and recreate the target empty, write, then remove the .bak.
		strOldFile 	= strNewName + ".bak";
		logger.debug("writeInFile , createFile=" + strNewName);
		File newFile = new File(strNewName);
		File bakFile = new File(strOldFile);

		if (newFile.exists())
		{
			fileCopy(newFile, bakFile);
			newFile.delete();
		}
		// createNewFile returns false instead of failing when the file already exists, and that
		// result is ignored.
		newFile.createNewFile();
		try
		{
			// Append mode on a file just created empty gives the same result as an overwrite; the
			// whole array goes out in one call.
			FileOutputStream output = new FileOutputStream(newFile, true);
			output.write(b, 0, b.length);
			output.flush();
			output.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		// Reached only when the write succeeded; if it threw, the exception has already propagated
		// and the .bak file still holds the previous content.
		if (bakFile.exists())
		{
			bakFile.delete();
		}
	}	
	
	public void writeInFile(String filename, StringBuffer sb)throws CommonException, IOException
	{
		String strNewName = "";
		String strOldFile = "";
		
		strNewName 	= filename;
		// Same backup sequence as writeInBynaryFile, with characters instead of bytes.
		strOldFile 	= strNewName + ".bak";
		logger.debug("writeInFile , createFile=" + strNewName);
		File newFile = new File(strNewName);
		File bakFile = new File(strOldFile);

		if (newFile.exists())
		{
			fileCopy(newFile, bakFile);
			newFile.delete();
		}
		newFile.createNewFile();
		try
		{
			// FileWriter encodes with the platform default charset. Characters are copied one at a
			// time from the buffer, so an empty StringBuffer yields an empty file.
			PrintWriter prt = new PrintWriter(new BufferedWriter(new FileWriter(newFile, true)));
			for (int i = 0; i < sb.length(); i++)
			{
				prt.write(sb.charAt(i));
			}
			prt.flush();
			prt.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		if (bakFile.exists())
		{
			bakFile.delete();
		}
	}

	
	public void writeInProps(String fileKey, StringBuffer sb)throws CommonException, IOException
	{
		String strNewName 	= "";
		String strOldFile 	= "";
		try
		{
			// Unlike writeInFile, the argument is a property key and the real path is its
			// configured value; a lookup failure is logged and replaced by a CommonException with
			// no message.
			strNewName = Utilities.getApplProperty(fileKey);
		}catch(CommonException e1)
		{
			logger.error("writeInProps: property Error fileKey" + fileKey);
			e1.printStackTrace();
			throw new CommonException();
		}
		// From here the backup, write and cleanup steps match writeInFile.
		strOldFile 	= strNewName + ".bak";
		File newFile = new File(strNewName);
		File bakFile = new File(strOldFile);

		if (newFile.exists())
		{
			fileCopy(newFile, bakFile);
			newFile.delete();
		}
		newFile.createNewFile();
		try
		{
			PrintWriter prt = new PrintWriter(new BufferedWriter(new FileWriter(newFile, true)));
			for (int i = 0; i < sb.length(); i++)
			{
				prt.write(sb.charAt(i));
			}
			prt.flush();
			prt.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		if (bakFile.exists())
		{
			bakFile.delete();
		}
	}

	public List<SystemNetworkIfcfgModel> getNetworkIfcfgPropsModel(String fileKey)
	{
		String filename;
		Properties prop;
		SystemNetworkIfcfgModel model = null;
		// The list's path comes from the application property named by fileKey, not from
		// SETUP_HOME.
		List<SystemNetworkIfcfgModel> modelList = new ArrayList<SystemNetworkIfcfgModel>();
		filename = "";
		prop = null;
		try
		{
			filename = Utilities.getApplProperty(fileKey);
			File f_file = new File(filename);
			// Returns null, not an empty list, for a missing file, a failed key lookup or a read
			// error; an empty list means the file exists but has no IP0 key.
			if (!f_file.exists())
			{
				logger.debug("getNetworkPropsModel: No File: fileKey=" + fileKey + ",filename=" + filename);
				return null;
			}
			prop = new Properties();
			prop.load(new FileInputStream(filename));
			
			// Reads numbered groups IP0..IP7 and stops at the first absent IPn, so groups after a
			// gap are ignored. Example: keys IP0, IP1 and IP3 give two models, for interfaces 0
			// and 1.
			for(int i = 0; i < 8; i++)
			{
				model = new SystemNetworkIfcfgModel(false, i);

				if(prop.getProperty("IP" + i) == null)
				{
					break;
				}
				// Values are taken as written, with no dequateForProps, so any quotes in the file
				// remain in the model.
				model.setIp(Utilities.nullConv(prop.getProperty("IP" + i)));
				model.setNetmask(Utilities.nullConv(prop.getProperty("NETMASK" + i)));
				model.setOnboot(Utilities.nullConv(prop.getProperty("ONBOOT" + i)));
				// add(i, model) works because entries are added without gaps, so i always equals
				// the current list size.
				modelList.add(i, model);
			}
		} catch (CommonException come)
		{
			logger.error("getNetworkPropsModel: CommonException: fileKey=" + fileKey + ",filename=" + filename);
			return null;
		} 
		catch (FileNotFoundException fnfe)
		{
			// This handler must precede the IOException one because FileNotFoundException is its
			// subclass; it is reached when the file exists but cannot be opened.
			logger.debug("getNetworkPropsModel: FileNotFoundException: fileKey=" + fileKey + ",filename=" + filename);
			return null;
		} catch (IOException ioe)
		{
			logger.error("getNetworkPropsModel: IOException: fileKey=" + fileKey + ",filename=" + filename);
			return null;
		}

		prop = null;
		return modelList;
	}

	
	
	public SystemNetworkModel getNetworkPropsModel(String fileKey)
	{
		String filename;
		Properties prop;
		SystemNetworkModel model = null;
		filename = "";
		prop = null;
		try
		{
			// As in getNetworkIfcfgPropsModel, the path is the value of the property named by
			// fileKey.
			filename = Utilities.getApplProperty(fileKey);
			File f_file = new File(filename);
			if (!f_file.exists())
			{
				logger.debug("getNetworkPropsModel: No File: fileKey=" + fileKey + ",filename=" + filename);
				return null;
			}
			prop = new Properties();
			prop.load(new FileInputStream(filename));
			// Each absent key becomes whatever Utilities.nullConv returns for null; values are
			// stored without unquoting.
			model = new SystemNetworkModel(false);
			model.setHostname(Utilities.nullConv(prop.getProperty("HOSTNAME")));
			model.setDomainName(Utilities.nullConv(prop.getProperty("DOMAIN_NAME")));
			model.setDefaultGateway(Utilities.nullConv(prop.getProperty("DEFAULT_GATEWAY")));
			model.setDnsPrimary(Utilities.nullConv(prop.getProperty("DNS_PRIMARY")));
			model.setDnsSecondary(Utilities.nullConv(prop.getProperty("DNS_SECONDARY")));
		} catch (CommonException come)
		{
			logger.error("getNetworkPropsModel: CommonException: fileKey=" + fileKey + ",filename=" + filename);
			model = null;
			return null;
		} 
		catch (FileNotFoundException fnfe)
		{
			logger.debug("getNetworkPropsModel: FileNotFoundException: fileKey=" + fileKey + ",filename=" + filename);
			model = null;
			return null;
		} catch (IOException ioe)
		{
			logger.error("getNetworkPropsModel: IOException: fileKey=" + fileKey + ",filename=" + filename);
			model = null;
			return null;
		}

		prop = null;
		return model;
	}

	
	public List<GsbModel> getGsbPropsModel(String fileKey)
	{
		List<GsbModel> modelList = new ArrayList<GsbModel>();

		String filename;
		String fileDir = null;
		Properties prop;
		GsbModel model = null;
		filename = "";
		prop = null;

		try
		{
			// A failed SETUP_HOME lookup is only printed; fileDir stays null and the loop still
			// runs, with Java string concatenation putting the text null at the front of each
			// path.
			fileDir = Utilities.getApplProperty(SETUP_HOME);
		} catch (CommonException e1)
		{
			e1.printStackTrace();
		}
		int cnt = 0;
		// Always yields GSB_MAX entries in slot order: index i-1 holds gsb i when
		// gsb<i>_<fileKey>.props exists, else a GsbModel numbered 0. Example: with only gsb2
		// present, the numbers are [0, 2, 0, 0, 0, 0, 0, 0].
		for (int i = 1; i < (GSB_MAX + 1); i++)
		{
			filename = fileDir + GSB + String.valueOf(i) + "_" + fileKey + PROPS;
			File f_file = new File(filename);
			if (!f_file.exists())
			{
				logger.debug("getGsbPropsModel: No File:filename=" + filename);
				model = new GsbModel(false, 0);
				modelList.add(cnt, model);
				cnt++;
			} else
			{
				prop = new Properties();
				// The model is numbered before loading, so a load failure still adds a slot
				// numbered i, with none of its fields read from the file.
				model = new GsbModel(false, i);
				try
				{
					prop.load(new FileInputStream(filename));

					// Each value goes through nullConv before dequateForProps, which calls
					// length() and would throw on null.
					String str_ip = Utilities.nullConv(prop.getProperty("GSB_IP"));
					model.setIp(dequateForProps(str_ip));
					
					String str_host = Utilities.nullConv(prop.getProperty("HOST"));
					model.setHostname(dequateForProps(str_host));
					
					String str_Domain = Utilities.nullConv(prop.getProperty("DOMAIN"));
					model.setDomainName(dequateForProps(str_Domain));
					
					String str_fqdn = Utilities.nullConv(prop.getProperty("FQDN"));
					model.setFqdn(dequateForProps(str_fqdn));

					String str_tokenUse = Utilities.nullConv(prop.getProperty("TOKEN_SW"));
					model.setTokenUse(dequateForProps(str_tokenUse));
					
					String str_tokenUrl = Utilities.nullConv(prop.getProperty("TOKEN_URL"));
					model.setTokenUrl(dequateForProps(str_tokenUrl));
					
					String str_smtp = Utilities.nullConv(prop.getProperty("SMTP"));
					model.setSmtpIp(dequateForProps(str_smtp));
					
					String str_ntp = Utilities.nullConv(prop.getProperty("NTP"));
					model.setNtpIp(dequateForProps(str_ntp));
					
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				modelList.add(cnt, model);
				cnt++;
			}
		}
		prop = null;

		return modelList;
	}

	
	public List<IsbModel> getIsbPropsModel(String fileKey)
	{
		List<IsbModel> modelList = new ArrayList<IsbModel>();

		String filename;
		String fileDir = null;
		Properties prop;
		IsbModel model = null;
		filename = "";
		prop = null;
		try
		{
			fileDir = Utilities.getApplProperty(SETUP_HOME);
		} catch (CommonException e1)
		{
			e1.printStackTrace();
		}
		int cnt = 0;
		// Same positional shape as getGsbPropsModel, with ISB_MAX slots and placeholders numbered
		// 0.
		for (int i = 1; i < (ISB_MAX + 1); i++)
		{
			filename = fileDir + ISB + String.valueOf(i) + "_" + fileKey + PROPS;
			File f_file = new File(filename);
			if (!f_file.exists())
			{
				model = new IsbModel(false, 0);
				modelList.add(cnt, model);
				cnt++;
				logger.debug("getIsbPropsModel: No File:filename=" + filename);
			} else
			{
				prop = new Properties();
				model = new IsbModel(false, i);
				
				try
				{
					prop.load(new FileInputStream(filename));

					String str_nicside = Utilities.nullConv(prop.getProperty("NIC_OUT"));
					model.setNicAuthSide(dequateForProps(str_nicside));
					
					String str_host = Utilities.nullConv(prop.getProperty("HOST"));
					model.setHostname(dequateForProps(str_host));
					
					String str_Domain = Utilities.nullConv(prop.getProperty("DOMAIN"));
					model.setDomainName(dequateForProps(str_Domain));
					
					String str_authip = Utilities.nullConv(prop.getProperty("ISB_IP"));
					model.setIpAuthSide(dequateForProps(str_authip));
					
					String str_authgate = Utilities.nullConv(prop.getProperty("ROOTER_IP"));
					model.setRouterAuthSide(dequateForProps(str_authgate));
					
					String str_clientnic = Utilities.nullConv(prop.getProperty("NIC_IN"));
					model.setNicClientSide(dequateForProps(str_clientnic));
					
					String str_router = Utilities.nullConv(prop.getProperty("NEXT_HOPS"));
					model.setRouterClientSide(dequateForProps(str_router));
					
					String str_multi = Utilities.nullConv(prop.getProperty("MULTI_SUBNET"));
					// MULTI_SUBNET is stored as a StringBuffer holding the unquoted text.
					StringBuffer sb = new StringBuffer();
					sb.append(dequateForProps(str_multi));
					
					logger.debug("MULTI_SUBNET=" + prop.getProperty("MULTI_SUBNET"));

					model.setUserSubnet(sb);
					
					String str_use = Utilities.nullConv(prop.getProperty("USE"));
					str_use = dequateForProps(str_use);
					try
					{
						// Integer.valueOf throws NumberFormatException on empty or non-numeric
						// text; that is swallowed and setUseForm is simply not called. Example:
						// USE="2" unquotes to 2 and is set, USE="" leaves the model unchanged.
						// ISB_MAX_CONNECTION below follows the same rule.
						int i_use = Integer.valueOf(str_use);
						model.setUseForm(i_use);
					}catch(NumberFormatException numex)
					{
						;
					}
					
					String str_max_con = Utilities.nullConv(prop.getProperty("ISB_MAX_CONNECTION"));
					str_max_con = dequateForProps(str_max_con);
					try
					{
						int i_max_con = Integer.valueOf(str_max_con);
						logger.debug("i_max_con=" + i_max_con);
						model.setMaxConnect(i_max_con);
					}catch(NumberFormatException numex)
					{
						;
					}
					// Logs the connection limit the model ends up with, which is its prior value
					// when parsing failed.
					logger.debug("ISB_MAX_CONNECTION=" + model.getMaxConnect());
					
					
					String str_smtp = Utilities.nullConv(prop.getProperty("SMTP"));
					model.setSmtpIp(dequateForProps(str_smtp));
					
					String str_ntp = Utilities.nullConv(prop.getProperty("NTP"));
					model.setNtpIp(dequateForProps(str_ntp));
					
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				modelList.add(cnt, model);
				cnt++;
			}
		}
		prop = null;

		return modelList;
	}


	public CertModel getCertPropsModel(String fileKey, String server)
	{
		String filename;
		String host;
		String domain;
		String fqdn;
		String fileDir = null;
		Properties prop;
		CertModel model = null;
		filename = "";
		host = "";
		domain = "";
		fqdn = "";

		prop = null;

		try
		{
			fileDir = Utilities.getApplProperty(SETUP_HOME);
		} catch (CommonException e1)
		{
			e1.printStackTrace();
		}
		// Path is <SETUP_HOME dir><server>_<fileKey>.props, where server is a prefix such as
		// auth1, gsb3 or isb2 as passed by getCertPropsModelList.
		filename = fileDir + server + "_" + fileKey + PROPS;
		File f_file = new File(filename);
		if (!f_file.exists())
		{
			logger.debug("getCertPropsModel: No File:filename=" + filename);
			return null;
		}
		prop = new Properties();
		// This instance is always replaced by one of the constructors taking name parts; if the
		// load fails, null is returned instead.
		model = new CertModel();

		String ou;
		String o;
		String l;
		String st;
		String c;
		String c_sw;
		String o_sw;
		String v_sw;

		try
		{
			prop.load(new FileInputStream(filename));
			// HOST, DOMAIN and FQDN are used as read, without nullConv or unquoting, because their
			// null state decides which constructor runs.
			host = prop.getProperty("HOST");
			domain = prop.getProperty("DOMAIN");

			
			// For GSB servers a present FQDN wins over HOST and DOMAIN; for others only the
			// host/domain pair is used. A missing half of the pair gives null for both. Example:
			// gsb1 with FQDN and HOST set uses the FQDN constructor.
			if (server.startsWith(GSB))
			{
				fqdn = prop.getProperty("FQDN");
				if (fqdn != null)
				{
					model = new CertModel(false, fqdn);
				} else
				{
					if (host != null && domain != null)
					{
						model = new CertModel(false, host, domain);
					} else
					{
						model = new CertModel(false, null, null);
					}
				}
			}else
			{
				if (host != null && domain != null)
				{
					model = new CertModel(false, host, domain);
				} else
				{
					model = new CertModel(false, null, null);
				}
			}
			// The remaining certificate fields go through nullConv and then dequateForProps, so
			// absent keys do not abort the read.
			ou 		= Utilities.nullConv(prop.getProperty("OU"));
			o 		= Utilities.nullConv(prop.getProperty("O"));
			l 		= Utilities.nullConv(prop.getProperty("L"));
			st 		= Utilities.nullConv(prop.getProperty("ST"));
			c 		= Utilities.nullConv(prop.getProperty("C"));
			c_sw 	= Utilities.nullConv(prop.getProperty("MAKE_CERT_SW"));
			v_sw 	= Utilities.nullConv(prop.getProperty("MAKE_CERT_VIEW"));

			logger.debug("c_view:MAKE_CERT_VIEW =" + v_sw);
			
			model.setPostName(dequateForProps(ou));
			model.setCompanyName(dequateForProps(o));
			model.setMunicipalName(dequateForProps(l));
			model.setCityName(dequateForProps(st));
			model.setCountryName(dequateForProps(c));
			model.setMakeCertSw(dequateForProps(c_sw));
			
			// Only GSB files carry the outbound-certificate switch; for other servers
			// setMakeOutCertSw is never called.
			if (server.startsWith(GSB))
			{
				o_sw = Utilities.nullConv(prop.getProperty("MAKE_OUT_CERT_SW"));
				model.setMakeOutCertSw(dequateForProps(o_sw));
			}
			// The view flag is set only for the exact text true after unquoting; any other value,
			// including TRUE or an empty string, leaves it as the constructor set it.
			if (dequateForProps(v_sw).equals("true"))
			{
				model.setMakeCertView(true);
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		prop = null;
		return model;
	}

	
	public List<CertModel> getCertPropsModelList(String fileKey)
	{
		List<CertModel> modelList = new ArrayList<CertModel>();

		CertModel model = null;

		// Fixed order of twelve entries: auth1, auth2, gsb1..gsb8, isb1, isb2. A missing or
		// unreadable file becomes a CertModel with empty host and domain, so positions never
		// shift.
		int cnt = 0;
		model = getCertPropsModel(fileKey, PRI_AUTH);
		if (model == null)
		{
			model = new CertModel(false, "", "");
		}
		modelList.add(cnt, model);
		cnt++;

		model = getCertPropsModel(fileKey, SEC_AUTH);
		if (model == null)
		{
			model = new CertModel(false, "", "");
		}
		modelList.add(cnt, model);
		cnt++;

		// GSB entries occupy list indexes 2 through 9, gsb n at index n + 1.
		for (int i = 1; i < (GSB_MAX + 1); i++)
		{
			String str = GSB + i;
			model = getCertPropsModel(fileKey, str);
			if (model == null)
			{
				model = new CertModel(false, "", "");
			}
			modelList.add(cnt, model);
			cnt++;
		}
		
		// ISB entries follow at indexes 10 and 11.
		for (int i = 1; i < (ISB_MAX + 1); i++)
		{
			String str = ISB + i;
			model = getCertPropsModel(fileKey, str);
			if (model == null)
			{
				model = new CertModel(false, "", "");
			}
			modelList.add(cnt, model);
			cnt++;
		}

		return modelList;
	}
	public PrimaryAuthModel getPrimaryAuthPropsModel(String fileKey)
	{
		PrimaryAuthModel model = null;
		String filename = "";
		Properties prop = null;
		try
		{
			String fileDir = Utilities.getApplProperty(SETUP_HOME);
			filename = fileDir + PRI_AUTH + "_" + fileKey + PROPS;
			File f_file = new File(filename);
			if (!f_file.exists())
			{
				logger.debug("getPrimaryAuthPropsModel: No File:filename=" + filename);
				return null;
			}
			prop = new Properties();

			prop.load(new FileInputStream(filename));
			model = new PrimaryAuthModel(false);
			
			String str_ip = Utilities.nullConv(prop.getProperty("IP"));
			model.setIp(dequateForProps(str_ip));
			
			// Unlike IP, these values skip nullConv, so an absent key reaches dequateForProps as
			// null and throws NullPointerException, which the first handler turns into a null
			// result. Example: a file without WIN_SW returns null rather than a partly filled
			// model.
			String str_host = prop.getProperty("HOST");
			model.setHostname(dequateForProps(str_host));
			
			String str_Domain = prop.getProperty("DOMAIN");
			model.setDomainName(dequateForProps(str_Domain));
			
			String str_radius = prop.getProperty("RADIUS_SW");
			model.setRadiusUse(dequateForProps(str_radius));
			
			String str_ssl = prop.getProperty("SMX_SLL_SW");
			model.setSslUse(dequateForProps(str_ssl));
			
			String str_sslUrl = prop.getProperty("SMX_SLL_URL");
			model.setSslPath(dequateForProps(str_sslUrl));
			
			String str_win = prop.getProperty("WIN_SW");
			model.setWinUse(dequateForProps(str_win));
			
			String str_smtp = prop.getProperty("SMTP");
			model.setSmtpIp(dequateForProps(str_smtp));
			
			String str_ntp = prop.getProperty("NTP");
			model.setNtpIp(dequateForProps(str_ntp));
		}catch(NullPointerException nue)
		{
			logger.error("getPrimaryAuthPropsModel: NullException:filename=" + filename);
			model = null;
			return null;
		}catch (CommonException come)
		{
			logger.error("getPrimaryAuthPropsModel: CommonException:filename=" + filename);
			model = null;
			return null;
		} catch (FileNotFoundException fnfe)
		{
			logger.error("getPrimaryAuthPropsModel: FileNotFoundException:filename=" + filename);
			model = null;
			return null;
		} catch (IOException ioe)
		{
			logger.error("getPrimaryAuthPropsModel: IOException:filename=" + filename);
			model = null;
			return null;
		}
		prop = null;
		return model;
	}

	
	public SecondaryAuthModel getSecondaryAuthPropsModel(String fileKey)
	{
		SecondaryAuthModel model = null;

		String filename = "";
		Properties prop = null;
		try
		{
			String fileDir = Utilities.getApplProperty(SETUP_HOME);
			filename = fileDir + SEC_AUTH + "_" + fileKey + PROPS;
			File f_file = new File(filename);
			if (!f_file.exists())
			{
				logger.debug("getSecondaryAuthPropsModel: No File:filename=" + filename);
				return null;
			}
			prop = new Properties();

			prop.load(new FileInputStream(filename));

			model = new SecondaryAuthModel(false);
			
			// Every key goes through nullConv here, so an absent key does not abort the read as it
			// does for the primary file.
			String str_ip = Utilities.nullConv(prop.getProperty("IP"));
			model.setIp(dequateForProps(str_ip));
			
			String str_host = Utilities.nullConv(prop.getProperty("HOST"));
			model.setHostname(dequateForProps(str_host));
			
			String str_Domain = Utilities.nullConv(prop.getProperty("DOMAIN"));
			model.setDomainName(dequateForProps(str_Domain));
			
			String str_smtp = Utilities.nullConv(prop.getProperty("SMTP"));
			model.setSmtpIp(dequateForProps(str_smtp));
			
			String str_ntp = Utilities.nullConv(prop.getProperty("NTP"));
			model.setNtpIp(dequateForProps(str_ntp));
		} catch (CommonException come)
		{
			logger.error("getSecondaryAuthPropsModel: CommonException:filename=" + filename);
			model = null;
			return null;
		} catch (FileNotFoundException fnfe)
		{
			logger.error("getSecondaryAuthPropsModel: FileNotFoundException:filename=" + filename);
			model = null;
			return null;
		} catch (IOException ioe)
		{
			logger.error("getSecondaryAuthPropsModel: IOException:filename=" + filename);
			model = null;
			return null;
		}

		prop = null;

		return model;
	}

	
	public boolean writeAuthModel(boolean primaryFlag, PrimaryAuthModel pmodel, SecondaryAuthModel smodel, List gList, List iList, CertModel cmodel, String FileKey)
	{
		logger.info("writeAuthModel-START");
		StringBuffer sb;
		logger.debug("primaryFlag=" + Boolean.toString(primaryFlag));
		logger.debug("FileKey=" + FileKey);
		// gList and iList are dereferenced for logging before any check, so both must be non-null;
		// cmodel is likewise used without a check further down.
		logger.debug("gList.size=" + gList.size());
		logger.debug("iList.size=" + iList.size());
		sb = new StringBuffer();
		// Without a primary model nothing is written and false is returned, whichever server is
		// the target.
		if (pmodel == null)
		{
			logger.debug("writeAuthModel pmodel is null.");
			return false;
		}

		// Text from the *ForProps getters is appended as whole lines, while the AUTH1_* lines are
		// built here by wrapping raw getter values in double quotes, with no escaping.
		sb.append(pmodel.getRadiusUseForProps() + "\n");
		sb.append(pmodel.getWinUseForProps() + "\n");
		sb.append("AUTH1_IP=" + "\"" + pmodel.getIp() + "\"" + "\n");
		sb.append("AUTH1_HOST=" + "\"" + pmodel.getHostname() + "\"" + "\n");
		sb.append("AUTH1_DOMAIN=" + "\"" + pmodel.getDomainName() + "\"" + "\n");
		sb.append(pmodel.getSslUseForProps() + "\n");
		sb.append(pmodel.getSslPathForProps() + "\n");

		// primaryFlag picks whose own settings and AUTH_NO go into the file. For the primary, a
		// present secondary turns on AUTH2_SW and CLUSTER_SW, names it in BROS_* and sets
		// DB_CONF_PORT 9432; without one the AUTH2 fields are empty and the port is 5432.
		if (primaryFlag)
		{
			sb.append(pmodel.getIpForProps() + "\n");
			sb.append(pmodel.getHostnameForProps() + "\n");
			sb.append(pmodel.getDomainNameForProps() + "\n");
			sb.append(pmodel.getSmtpIpForProps() + "\n");
			sb.append(pmodel.getNtpIpForProps() + "\n");
			sb.append("AUTH_NO=\"1\"" + "\n");
			if (smodel != null)
			{
				sb.append("AUTH2_SW=\"y\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + smodel.getIp() + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
				sb.append("BROS_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
				sb.append("BROS_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
				sb.append("CLUSTER_SW=\"y\"" + "\n");
				sb.append("DB_CONF_PORT=\"" + 9432 + "\"" + "\n");
			} else
			{
				sb.append("AUTH2_SW=\"n\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + "\"" + "\n");
				sb.append("CLUSTER_SW=\"n\"" + "\n");
				sb.append("DB_CONF_PORT=\"" + 5432 + "\"" + "\n");
			}
		} else
		{
			// Writing the secondary's file needs smodel, else false is returned. BROS_* here name
			// the primary, so each authentication file names the other server.
			if (smodel == null)
			{
				logger.warn("Secondary Auth Data is none.");
				return false;
			}
			sb.append(smodel.getIpForProps() + "\n");
			sb.append(smodel.getHostnameForProps() + "\n");
			sb.append(smodel.getDomainNameForProps() + "\n");
			sb.append(smodel.getSmtpIpForProps() + "\n");
			sb.append(smodel.getNtpIpForProps() + "\n");
			sb.append("AUTH2_SW=\"y\"" + "\n");
			sb.append("AUTH_NO=\"2\"" + "\n");
			sb.append("AUTH2_IP=" + "\"" + smodel.getIp() + "\"" + "\n");
			sb.append("AUTH2_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
			sb.append("AUTH2_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
			sb.append("BROS_HOST=" + "\"" + pmodel.getHostname() + "\"" + "\n");
			sb.append("BROS_DOMAIN=" + "\"" + pmodel.getDomainName() + "\"" + "\n");
			sb.append("CLUSTER_SW=\"y\"" + "\n");
			sb.append("DB_CONF_PORT=\"" + 9432 + "\"" + "\n");
		}
		// Certificate lines come from cmodel in the same order for both servers.
		sb.append(cmodel.getCommonNameForProps() + "\n");
		sb.append(cmodel.getPostNameForProps() + "\n");
		sb.append(cmodel.getCompanyNameForProps() + "\n");
		sb.append(cmodel.getMunicipalNameForProps() + "\n");
		sb.append(cmodel.getCityNameForProps() + "\n");
		sb.append(cmodel.getCountryNameForProps() + "\n");
		sb.append(cmodel.getMakeCertSwForProps() + "\n");
		sb.append(cmodel.getMakeCertViewForProps() + "\n");

		boolean gsbFlag = false;
		int gsbcnt = 0;
		// Entries numbered 0 are skipped, so GSB_NUM counts only real servers. Example: the list
		// from getGsbPropsModel with only gsb1 and gsb3 present writes GSB1_* and GSB3_* lines,
		// GSB_NUM="2" and GSB_SW="y". The FQDN line is rebuilt as host.domain, not taken from the
		// model's FQDN.
		for (int i = 0; i < gList.size(); i++)
		{
			GsbModel gmodel = (GsbModel) gList.get(i);
			if (gmodel.getGsbNum() == 0)
			{
				continue;
			}
			gsbcnt++;
			gsbFlag = true;
			sb.append("GSB" + gmodel.getGsbNum() + "_IP=" + "\"" + gmodel.getIp() + "\"" + "\n");
			sb.append("GSB" + gmodel.getGsbNum() + "_HOST=" + "\"" +  gmodel.getHostname() + "\"" + "\n");
			sb.append("GSB" + gmodel.getGsbNum() + "_DOMAIN=" + "\"" +  gmodel.getDomainName() + "\"" + "\n");
			sb.append("GSB" + gmodel.getGsbNum() + "_FQDN=" + "\"" + gmodel.getHostname() + "." + gmodel.getDomainName() + "\"" + "\n");
		}
		sb.append("GSB_NUM=" + "\"" + gsbcnt + "\"" + "\n");
		if (gsbFlag)
		{
			sb.append("GSB_SW=\"y\"" + "\n");
		}else
		{
			sb.append("GSB_SW=\"n\"" + "\n");
		}
		

		// Unused ISB slots are written out as disabled entries
		boolean isb1Flag = false;
		boolean isb2Flag = false;
		// Always emits ISB_MAX blocks. A slot with no data takes the lowest ISB number not yet
		// written. For example, [isb1 real, placeholder] writes ISB1_SW "y", then
		// ISB2_SW "n".
		for (int i = 0; i < ISB_MAX; i++)
		{
			int isb_idx;
			// Slots past the end of iList are treated like placeholders. Example: iList =
			// [placeholder, isb2 real] writes ISB1_SW "n" at i = 0 and ISB2_SW "y" at i = 1; an
			// empty iList writes disabled ISB1 and ISB2 blocks.
			if ((i + 1) > iList.size())
			{
				isb_idx = 0;
				if (!isb1Flag)
				{
					isb_idx = 1;
				}else
				{
					if (!isb2Flag)
					{
						isb_idx = 2;
					}
				}
				sb.append("ISB" + isb_idx + "_SW=\"n\"" + "\n");
				sb.append("ISB" + isb_idx + "_IP=" + "\"" + "\"" + "\n");
				sb.append("ISB" + isb_idx + "_HOST=" + "\"" + "\"" + "\n");
				sb.append("ISB" + isb_idx + "_DOMAIN=" + "\"" + "\"" + "\n");
				if (isb_idx == 1)
				{
					isb1Flag = true;
				}
				if (isb_idx == 2)
				{
					isb2Flag = true;
				}
			}else
			{
				IsbModel imodel = (IsbModel) iList.get(i);
				if (imodel.getIsbNum() == 0)
				{
					isb_idx = 0;
					if (!isb1Flag)
					{
						isb_idx = 1;
					}else
					{
						if (!isb2Flag)
						{
							isb_idx = 2;
						}
					}
					sb.append("ISB" + isb_idx + "_SW=\"n\"" + "\n");
					sb.append("ISB" + isb_idx + "_IP=" + "\"" + "\"" + "\n");
					sb.append("ISB" + isb_idx + "_HOST=" + "\"" + "\"" + "\n");
					sb.append("ISB" + isb_idx + "_DOMAIN=" + "\"" + "\"" + "\n");
					if (isb_idx == 1)
					{
						isb1Flag = true;
					}
					if (isb_idx == 2)
					{
						isb2Flag = true;
					}
					continue;
				}
				// Recording the real number stops a later placeholder from taking the same ISB
				// number.
				if (imodel.getIsbNum() == 1)
				{
					isb1Flag = true;
				}
				if (imodel.getIsbNum() == 2)
				{
					isb2Flag = true;
				}
				sb.append("ISB" + imodel.getIsbNum() + "_SW=\"y\"" + "\n");
				sb.append("ISB" + imodel.getIsbNum() + "_IP=" + "\"" + imodel.getIpAuthSide() + "\"" + "\n");
				sb.append("ISB" + imodel.getIsbNum() + "_HOST=" + "\"" + imodel.getHostname() + "\"" + "\n");
				sb.append("ISB" + imodel.getIsbNum() + "_DOMAIN=" + "\"" + imodel.getDomainName() + "\"" + "\n");
			}
		}

		try
		{
			// The file is named after the server of the model being written, with no suffix added.
			// Lookup and write failures are printed and reported as false, so callers never see an
			// exception from this step.
			String strName = "";
			if (primaryFlag)
			{
				strName = Utilities.getApplProperty(SETUP_HOME) + pmodel.getServer() + "_" + FileKey;
			} else
			{
				strName = Utilities.getApplProperty(SETUP_HOME) + smodel.getServer() + "_" + FileKey;
			}
			writeInFile(strName, sb);
		} catch (CommonException e)
		{
			e.printStackTrace();
			return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	public void writeGsbModel(PrimaryAuthModel pmodel, SecondaryAuthModel smodel, List gList, List cList, String FileKey)throws CommonException
	{
		logger.info("writeGsbModel-START");
		StringBuffer sb;
		logger.debug("FileKey=" + FileKey);
		logger.debug("gList.size=" + gList.size());
		logger.debug("cList.size=" + cList.size());
		// gList and cList are paired by index and must have the same length; a mismatch throws
		// GSBSIZENG before any file is written.
		if (gList.size() != cList.size())
		{
			throw	new CommonException("GSBSIZENG");
		}
		if (pmodel == null)
		{
			logger.warn("writeGsbModel-pmodel is null.");
			throw new CommonException("AUTHNODATA");
		}
		// One file per real GSB, in list order. A failure throws CommonException("GSB<n>"), and
		// files already written for earlier entries remain.
		for (int i = 0; i < gList.size(); i++)
		{
			GsbModel model = (GsbModel) gList.get(i);
			CertModel cmodel = (CertModel) cList.get(i);
			if (model.getGsbNum() == 0)
			{
				continue;
			}
			sb = new StringBuffer();

			sb.append("AUTH1_IP=" + "\"" + pmodel.getIp() + "\"" + "\n");
			sb.append("AUTH1_HOST=" + "\"" + pmodel.getHostname() + "\"" + "\n");
			sb.append("AUTH1_DOMAIN=" + "\"" + pmodel.getDomainName() + "\"" + "\n");
			sb.append(pmodel.getSslUseForProps() + "\n");
			sb.append(pmodel.getSslPathForProps() + "\n");
			if (smodel != null)
			{
				sb.append("AUTH2_SW=\"y\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + smodel.getIp() + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
			}else
			{
				sb.append("AUTH2_SW=\"n\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + "\"" + "\n");
			}
			sb.append("isbOption=\"/\"" + "\n");
			// GSB_NUM here is the size of the whole list, placeholders included, whereas
			// writeAuthModel counts only real entries. Example: the eight-slot list from
			// getGsbPropsModel gives GSB_NUM="8" even with one server present.
			sb.append("GSB_NUM=" + "\"" + gList.size() + "\"" + "\n");
			sb.append(model.getIpForProps() + "\n");
			sb.append(model.getHostnameForProps() + "\n");
			sb.append(model.getDomainNameForProps() + "\n");
			sb.append(model.getFqdnForProps() + "\n");
			sb.append(model.getTokenUseForProps() + "\n");
			sb.append(model.getTokenUrlForProps() + "\n");
			sb.append(model.getSmtpIpForProps() + "\n");
			sb.append(model.getNtpIpForProps() + "\n");

			sb.append(cmodel.getCommonNameForProps() + "\n");
			sb.append(cmodel.getPostNameForProps() + "\n");
			sb.append(cmodel.getCompanyNameForProps() + "\n");
			sb.append(cmodel.getMunicipalNameForProps() + "\n");
			sb.append(cmodel.getCityNameForProps() + "\n");
			sb.append(cmodel.getCountryNameForProps() + "\n");
			sb.append(cmodel.getMakeCertSwForProps() + "\n");
			// GSB files also carry the outbound-certificate switch, which the authentication and
			// ISB files do not.
			sb.append(cmodel.getMakeOutCertSwForProps() + "\n");
			sb.append(cmodel.getMakeCertViewForProps() + "\n");
			try
			{
				String strName = Utilities.getApplProperty(SETUP_HOME) + model.getServer() + "_" + FileKey;
				writeInFile(strName, sb);
			} catch (CommonException e)
			{
				e.printStackTrace();
				throw new CommonException("GSB" + model.getGsbNum());
			} catch (IOException e)
			{
				e.printStackTrace();
				throw new CommonException("GSB" + model.getGsbNum());
			}
		}
		logger.debug("writeGsbModel-END");
		return;
	}


	public void writeIsbModel(PrimaryAuthModel pmodel, SecondaryAuthModel smodel, List iList, List cList, String FileKey)throws CommonException
	{
		logger.info("writeIsbModel-START");
		StringBuffer sb;
		logger.debug("FileKey=" + FileKey);
		logger.debug("gList.size=" + iList.size());
		logger.debug("cList.size=" + cList.size());
		// Same index-pairing rule as writeGsbModel, with ISBSIZENG on a length mismatch.
		if (iList.size() != cList.size())
		{
			throw	new CommonException("ISBSIZENG");
		}
		if (pmodel == null)
		{
			logger.warn("writeGsbModel-pmodel is null.");
			throw new CommonException("AUTHNODATA");
		}
		for (int i = 0; i < iList.size(); i++)
		{
			IsbModel model = (IsbModel) iList.get(i);
			CertModel cmodel = (CertModel) cList.get(i);
			// Placeholders get no file; each real ISB gets one named after its server.
			if (model.getIsbNum() == 0)
			{
				continue;
			}
			sb = new StringBuffer();
			sb.append("AUTH1_IP=" + "\"" + pmodel.getIp() + "\"" + "\n");
			sb.append("AUTH1_HOST=" + "\"" + pmodel.getHostname() + "\"" + "\n");
			sb.append("AUTH1_DOMAIN=" + "\"" + pmodel.getDomainName() + "\"" + "\n");
			if (smodel != null)
			{
				sb.append("AUTH2_SW=\"y\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + smodel.getIp() + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
			}else
			{
				sb.append("AUTH2_SW=\"n\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + "\"" + "\n");
			}
			sb.append(model.getNicAuthSideForProps() + "\n");
			sb.append(model.getIpAuthSideForProps() + "\n");
			sb.append(model.getHostnameForProps() + "\n");
			sb.append(model.getDomainNameForProps() + "\n");
			sb.append(model.getRouterAuthSideForProps() + "\n");
			sb.append(model.getNicClientSideForProps() + "\n");
			sb.append(model.getRouterClientSideForProps() + "\n");
			sb.append(model.getUserSubnetForProps() + "\n");
			sb.append(model.getUseFormForProps() + "\n");
			sb.append(model.getMaxConnectForProps() + "\n");
			sb.append(model.getSmtpIpForProps() + "\n");
			sb.append(model.getNtpIpForProps() + "\n");
			// ISB files carry no SSL or GSB_NUM lines; FQDN is built from host and domain, and
			// isbOption is "/isb/" where GSB files write "/".
			sb.append("FQDN=" + "\"" + model.getHostname() + "." + model.getDomainName() + "\"" + "\n");

			sb.append(cmodel.getCommonNameForProps() + "\n");
			sb.append(cmodel.getPostNameForProps() + "\n");
			sb.append(cmodel.getCompanyNameForProps() + "\n");
			sb.append(cmodel.getMunicipalNameForProps() + "\n");
			sb.append(cmodel.getCityNameForProps() + "\n");
			sb.append(cmodel.getCountryNameForProps() + "\n");
			sb.append(cmodel.getMakeCertSwForProps() + "\n");
			sb.append(cmodel.getMakeCertViewForProps() + "\n");

			sb.append("isbOption=\"/isb/\"" + "\n");
			try
			{
				String strName = Utilities.getApplProperty(SETUP_HOME) + model.getServer() + "_" + FileKey;
				writeInFile(strName, sb);
			} catch (CommonException e)
			{
				e.printStackTrace();
				// Earlier ISB files stay written when a later one fails.
				throw new CommonException("ISB" + model.getIsbNum());
			} catch (IOException e)
			{
				e.printStackTrace();
				throw new CommonException("ISB" + model.getIsbNum());
			}
		}
		logger.info("writeIsbModel-END");
		return;
	}
	
	public boolean existPrimaryAuth(String file_Key)
	{
		String strName;
		boolean check_flg = false;
		
		try
		{
			// A failed SETUP_HOME lookup counts as not existing.
			strName = Utilities.getApplProperty(SETUP_HOME) + PRI_AUTH + "_" + file_Key + PROPS;
		}catch(CommonException comex)
		{
			return false;
		}
		check_flg = fileExists(strName);
		return check_flg;
	}
	
	public boolean existSecondaryAuth(String file_Key)
	{
		String strName;
		boolean check_flg = false;
		
		try
		{
			strName = Utilities.getApplProperty(SETUP_HOME) + SEC_AUTH + "_" + file_Key + PROPS;
		}catch(CommonException comex)
		{
			return false;
		}
		check_flg = fileExists(strName);
		return check_flg;
	}

	public boolean existGsbServer(String file_Key)
	{
		String strName;
		boolean check_flg = false;
		
		// True as soon as any of gsb1..gsb8 has a file; false if none does or the lookup fails.
		for(int i = 1; i < (GSB_MAX + 1); i++)
		{
			try
			{
				strName = Utilities.getApplProperty(SETUP_HOME) + GSB + i + "_" + file_Key + PROPS;
			}catch(CommonException comex)
			{
				return false;
			}
			check_flg = fileExists(strName);
			if (check_flg)
			{
				return check_flg;
			}
		}
		return check_flg;
	}

	public boolean existIsbServer(String file_Key)
	{
		String strName;
		boolean check_flg = false;
		
		// Same scan as existGsbServer over isb1..isb2.
		for(int i = 1; i < (ISB_MAX + 1); i++)
		{
			try
			{
				strName = Utilities.getApplProperty(SETUP_HOME) + ISB + i + "_" + file_Key + PROPS;
			}catch(CommonException comex)
			{
				return false;
			}
			check_flg = fileExists(strName);
			if (check_flg)
			{
				return check_flg;
			}
		}
		return check_flg;
	}
	
	public String getPropertiesKey(String key_code)
	{
		String proFile = "";
		String ret = "";
		
		try
		{
			// Any Exception from the lookup returns null; null also comes back for a missing file,
			// a read error or an absent key, so callers cannot tell these apart.
			proFile = Utilities.getApplProperty(SETUPKEY_HOME) + "setup.properties";
		} catch (Exception ex)
		{
			return null;
		}
		
		Properties prop = new Properties();
		
		try
		{
			prop.load(new FileInputStream(proFile));
			// The value is returned raw, without dequateForProps.
			ret = prop.getProperty(key_code);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return ret;
	}
	
	public boolean writeSetupPropertiesKeyChange(String key_code, String value)
	{
		String proFile = "";
		String s;
		BufferedReader in = null;
		
		try
		{
			proFile = Utilities.getApplProperty(SETUPKEY_HOME) + "setup.properties";
		} catch (Exception ex)
		{
			return false;
		}
		
	      try 
	      {
	    	  File file = new File(proFile);
	    	  // A missing setup.properties returns false; the key is never added to a file that
	    	  // lacks it.
	    	  if (!file.exists())
	    	  {
	    		  return false;
	    	  }
	    	  StringBuffer sb = new StringBuffer();
	    	  in = new BufferedReader(new FileReader(file));
	          while ((s = in.readLine()) != null) 
	          {
	        	  // Only lines beginning exactly with key= are replaced. With key PORT, the line
	        	  // PORT=80 becomes PORT=<value>, while PORTAL=x and PORT = 80 stay. Every
	        	  // matching line is replaced; if none matches, the file is rewritten unchanged
	        	  // and true is still returned.
	        	  if (s.startsWith(key_code + "="))
	        	  {
	        		  s = key_code + "=" + value;
	        	  }
	        	  // readLine drops line terminators, so every line is rewritten ending in \n, and
	        	  // CRLF endings become LF.
	        	  sb.append(s + "\n");
	          }
	          // The reader is closed before writeInFile copies and deletes the same file.
	          in.close();
	          // The value goes in as given, with no quoting or escaping.
	          writeInFile(proFile, sb);
	      } catch (IOException ioe) 
	      {
	    	  // On failure the reader is closed quietly and false is returned; no exception leaves
	    	  // this method.
	    	  if (in != null)
	    	  {
	    		  try
	    		  {
	    			  in.close();
	    		  }catch(Exception ex)
	    		  {
	    			  ;
	    		  }
	    	  }
	    	  return false;
	      }catch (CommonException comex)
	      {
	    	  if (in != null)
	    	  {
	    		  try
	    		  {
	    			  in.close();
	    		  }catch(Exception ex)
	    		  {
	    			  ;
	    		  }
	    	  }
	    	  return false;
	      }

	      return true;
	}

	// Strips surrounding quotes and escape sequences from a props value
	public String dequateForProps(String str)
	{
		logger.debug("dequateForProps:IN=" + str);
		String rtn = str;
		// Empty input is returned unchanged. Null input throws NullPointerException at length(),
		// so most readers call nullConv first.
		if (rtn.length() > 0)
		{
			// Quotes are removed only when both the first and last characters are double quotes; a
			// value quoted on one side keeps its quote.
			if(rtn.charAt(0) == '"' &&
			   rtn.charAt(rtn.length() -1) == '"')
			{
				rtn = rtn.substring(1, rtn.length() -1);
				rtn = rtn.replaceAll("\\\"", "\"");
			}
			rtn = rtn.replaceAll("\\`", "`");
			// rplc does a literal, not regex, replacement and here turns each \$ into $. Example:
			// the text "a\$b", quotes included, comes out as a$b.
			rtn = rplc(rtn, "\\$", "$");
			rtn = rplc(rtn, "\\", "\\");
		}
		logger.debug("dequateForProps:OUT=" + rtn);
		return rtn;
	}
	
	public String dequateForKeydata(String str)
	{
		logger.debug("dequateForKeydata:IN=" + str);
		String rtn = str;
		if (rtn.length() > 0)
		{
			if(rtn.charAt(0) == '"' &&
				rtn.charAt(rtn.length() -1) == '"')
			{
				rtn = rtn.substring(1, rtn.length() -1);
				rtn = rtn.replaceAll("\\\"", "\"");
			}
			// Removes a backslash that comes before a double quote or another backslash. After the
			// removal the escaped character sits at cnt, and the loop's increment steps past it,
			// so it is never taken as an escape itself. Example: a\\b becomes a\b and \"x becomes
			// "x; a backslash before any other character, or at the end, is kept.
			for(int cnt = 0; cnt < rtn.length(); cnt++)
			{
				if( rtn.charAt(cnt) != '\\' || cnt + 1 >= rtn.length()
							|| (rtn.charAt(cnt + 1) != '"'
								&& rtn.charAt(cnt + 1) != '\\') )
				{
					continue;
				}
				String tmpStr = "";
				if (cnt > 0)
				{
					tmpStr = rtn.substring(0, cnt);
				}
				// The string is rebuilt without the backslash at cnt, so its length drops by one,
				// and the loop bound is re-read on each pass.
				tmpStr += rtn.substring(cnt + 1, rtn.length());
				rtn = tmpStr;
			}
		}
		logger.debug("dequateForKeydata:OUT=" + rtn);
		return rtn;
	}
	private static String rplc(String str, String n1, String n2)
	{
		String tmp;
		// Null input yields an empty string, not null.
		if (str == null)
		{
			return "";
		}
		int itmp = 0;
		tmp = str;
		StringBuffer sb = new StringBuffer();
		// Each pass copies the text before the next n1, appends n2, and continues after the match,
		// so inserted text is never rescanned. Example: rplc on x\$y\$ with n1 \$ and n2 $ gives
		// x$y$.
		for (sb.append(""); tmp.indexOf(n1) > -1; tmp = tmp.substring(itmp + n1.length()))
		{
			itmp = tmp.indexOf(n1);
			sb.append(tmp.substring(0, itmp));
			sb.append(n2);
		}

		// Whatever follows the last match, or the whole string when there is none, is appended
		// unchanged.
		sb.append(tmp);
		return sb.toString();
	}

	private void fileCopy(File from, File to)throws IOException
	{
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		// The target is deleted and recreated empty before the source is checked, so a missing
		// source still leaves an empty target behind when the IOException is thrown.
		to.delete();
		to.createNewFile();

		if(from.exists())
		{
			try
			{
				in = new BufferedInputStream(new FileInputStream(from));
				out = new BufferedOutputStream(new FileOutputStream(to));
				// Copies in 4096-byte chunks until read returns -1. Both streams are closed in
				// finally, and close failures are only logged.
				byte[] buff = new byte[4096];
				int len = 0;
				while(0 <= (len = in.read(buff, 0, buff.length)))
				{
					out.write(buff, 0, len);
				}
			} catch (IOException ioe)
			{
			} finally
			{
				if (in != null)
				{
					try{ in.close(); } catch (IOException e){ logger.error("fileCopy Error, from=" + from + ",to="+ to); }
				}
				if (out != null)
				{
					try{ out.close(); } catch (IOException e){ logger.error("fileCopy Error, from=" + from + ",to="+ to); }
				}
			}
		}else
		{
			throw new IOException();
		}
	}
	
	public void writeGsbModelOut(PrimaryAuthModel pmodel, SecondaryAuthModel smodel, List glist, List clist, int serverId, String fileKey)throws CommonException
	{
		logger.info("writeGsbModelOut-START");

		StringBuffer sb;

		// Argument checks run first, each with its own code: AUTHNODATA, GSBNODATA, CERTNODATA,
		// SERVERIDZERO, FILEKEYNODATA, then GSBSIZENG for unequal or empty lists and SERVERIDOVER.
		if (pmodel == null)
		{
			logger.warn("writeGsbModelOut-pmodel is null.");
			throw new CommonException("AUTHNODATA");
		}
		if (glist == null)
		{
			logger.warn("writeGsbModelOut-glist is null.");
			throw new CommonException("GSBNODATA");
		}
		if (clist == null)
		{
			logger.warn("writeGsbModelOut-clist is null.");
			throw new CommonException("CERTNODATA");
		}
		if (serverId <= 0)
		{
			logger.warn("writeGsbModelOut-serverId is Illegal");
			throw new CommonException("SERVERIDZERO");
		}
		if (fileKey == null)
		{
			logger.warn("writeGsbModelOut-fileKey is null.");
			throw new CommonException("FILEKEYNODATA");
		}
		logger.debug("FileKey=" + fileKey);
		logger.debug("gList.size=" + glist.size());
		logger.debug("cList.size=" + clist.size());
		if (glist.size() != clist.size())
		{
			throw	new CommonException("GSBSIZENG");
		}
		if (glist.size() == 0)
		{
			logger.warn("writeGsbModelOut-glist size 0.");
			throw	new CommonException("GSBSIZENG");
		}
		// serverId is 1-based and selects list index serverId - 1, so the lists must be
		// positional. Example: serverId 3 reads index 2; if that slot is a placeholder numbered 0
		// or holds another GSB, GSBUNMATCH is thrown.
		int gIndex = serverId - 1;
		if ((gIndex) >= glist.size())
		{
			logger.warn("writeGsbModelOut-serverId is over.");
			throw	new CommonException("SERVERIDOVER");
		}

			GsbModel model = (GsbModel) glist.get(gIndex);
			CertModel cmodel = (CertModel) clist.get(gIndex);
			if (model.getGsbNum() != serverId)
			{
				throw new CommonException("GSBUNMATCH");
			}
			sb = new StringBuffer();
			// Completeness checks are interleaved with building: the primary, then the secondary
			// if present, then the GSB model, then the certificate's outbound data. The first one
			// that fails throws its code, and nothing is written.
			if (!pmodel.checkSetDataAll())
			{
				logger.warn("writeGsbModelOut-pmodel checkSetDataAll false.");
				throw new CommonException("AUTH1LESSDATA");
			}
			sb.append("AUTH1_IP=" + "\"" + pmodel.getIp() + "\"" + "\n");
			sb.append("AUTH1_HOST=" + "\"" + pmodel.getHostname() + "\"" + "\n");
			sb.append("AUTH1_DOMAIN=" + "\"" + pmodel.getDomainName() + "\"" + "\n");
			sb.append(pmodel.getSslUseForProps() + "\n");
			sb.append(pmodel.getSslPathForProps() + "\n");
			if (smodel != null)
			{
				if (!smodel.checkSetDataAll())
				{
					logger.warn("writeGsbModelOut-smodel checkSetDataAll false.");
					throw new CommonException("AUTH2LESSDATA");
				}
				sb.append("AUTH2_SW=\"y\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + smodel.getIp() + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + smodel.getHostname() + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + smodel.getDomainName() + "\"" + "\n");
			}else
			{
				sb.append("AUTH2_SW=\"n\"" + "\n");
				sb.append("AUTH2_IP=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_HOST=" + "\"" + "\"" + "\n");
				sb.append("AUTH2_DOMAIN=" + "\"" + "\"" + "\n");
			}
			sb.append("isbOption=\"/\"" + "\n");
			// As in writeGsbModel, GSB_NUM is the size of the list passed in.
			sb.append("GSB_NUM=" + "\"" + glist.size() + "\"" + "\n");
			if (!model.checkSetDataAll())
			{
				logger.warn("writeGsbModelOut-model checkSetDataAll false.");
				throw new CommonException("GSBLESSDATA");
			}
			sb.append(model.getIpForProps() + "\n");
			sb.append(model.getHostnameForProps() + "\n");
			sb.append(model.getDomainNameForProps() + "\n");
			sb.append(model.getFqdnForProps() + "\n");
			sb.append(model.getTokenUseForProps() + "\n");
			sb.append(model.getTokenUrlForProps() + "\n");
			sb.append(model.getSmtpIpForProps() + "\n");
			sb.append(model.getNtpIpForProps() + "\n");

			if (!cmodel.checkSetDataAllOut())
			{
				logger.warn("writeGsbModelOut-model checkSetDataAllOut false.");
				throw new CommonException("CERTLESSDATA");
			}
			sb.append(cmodel.getCommonNameForProps() + "\n");
			sb.append(cmodel.getPostNameForProps() + "\n");
			sb.append(cmodel.getCompanyNameForProps() + "\n");
			sb.append(cmodel.getMunicipalNameForProps() + "\n");
			sb.append(cmodel.getCityNameForProps() + "\n");
			sb.append(cmodel.getCountryNameForProps() + "\n");
			sb.append(cmodel.getMakeCertSwForProps() + "\n");
			sb.append(cmodel.getMakeOutCertSwForProps() + "\n");
			sb.append(cmodel.getMakeCertViewForProps() + "\n");
			// Beyond the writeGsbModel content, this file adds the outbound certificate name parts
			// and key size.
			sb.append(cmodel.getCommonNameOutForProps() + "\n");
			sb.append(cmodel.getPostNameOutForProps() + "\n");
			sb.append(cmodel.getCompanyNameOutForProps() + "\n");
			sb.append(cmodel.getMunicipalNameOutForProps() + "\n");
			sb.append(cmodel.getCityNameOutForProps() + "\n");
			sb.append(cmodel.getCountryNameOutForProps() + "\n");
			sb.append(cmodel.getKeySizeOutForProps() + "\n");

			String strName;
			try
			{
				strName = Utilities.getApplProperty(SETUP_HOME) + model.getServer() + "_" + fileKey;
			} catch (CommonException e)
			{
				e.printStackTrace();
				throw new CommonException("GSB" + model.getGsbNum());
			}
			// Refuses to replace an existing file and throws GSBINPUTPROPSALIVE, so writeInFile
			// always writes a new file here and no .bak is made.
			File f = new File(strName);
			if (f.exists())
			{
				logger.warn("writeGsbModelOut-input.props exists");
				throw new CommonException("GSBINPUTPROPSALIVE");
			}
			
			try
			{
				// Only the one file for serverId is written; other GSB files are untouched.
				writeInFile(strName, sb);
			} catch (CommonException e)
			{
				e.printStackTrace();
				throw new CommonException("GSB" + model.getGsbNum());
			} catch (IOException e)
			{
				e.printStackTrace();
				throw new CommonException("GSB" + model.getGsbNum());
			}

		logger.debug("writeGsbModel-END");
		return;
	}

}
