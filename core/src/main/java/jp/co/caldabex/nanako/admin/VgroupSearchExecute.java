/*
 * Runs a virtual group search for the logged-in user and forwards the result to the list page. The
 * OPERATION parameter decides where the search criteria come from: refresh reuses the SearchVgroup
 * kept in the session, while new and all build fresh criteria, with new also reading them from URL
 * parameters. The owner group must lie in the login group's hierarchy. The ids of the owner's
 * hierarchy then scope the Vgroup query, and VgrpBelong is loaded from the ids that query returns.
 * Results go into session attributes, so a later refresh depends on an earlier new or all having
 * stored SEARCH_VGROUP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SearchVgroup;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 処理名：VgroupSearchExecute
 * 機能：バーチャルグループ検索実行処理コマンドクラス
 *
 * 【メソッド仕様】
 * 1.処理概要
 *   バーチャルグループ検索実行に関するコマンド。
 *
 */
public class VgroupSearchExecute extends CommonController {
   static Logger logger = Logger.getLogger(VgroupSearchExecute.class.getName());
      
   // OPERATION(new:共通、all：出力全て、refresh:再表示)
   private static final String PARAM_OPERATION = "OPERATION";
   
   // パラメータ(VGROUP_NAME)
   private static final String PARAM_VGROUP_NAME = "VGROUP_NAME";
   
   // パラメータ(OWNER_GROUP_ID)
   private static final String PARAM_OWNER_GROUP_ID = "OWNER_GROUP_ID";

   // パラメータ(SWITCH_OWNER)
   private static final String PARAM_SWITCH_OWNER = "SWITCH_OWNER";

   // パラメータ(USED_OWNER_GROUP_ID)
   private static final String PARAM_USED_OWNER_GROUP_ID = "USED_OWNER_GROUP_ID";   
   
   /**
    * These three operation values are the only ones accepted; any other value, or a missing one,
    * ends in CommonException SYS004.
    */
   private static final String OPERATION_NEW = "new";

   private static final String OPERATION_ALL = "all";

   private static final String OPERATION_REFRESH = "refresh";

   // 表示最大件数の初期値
   private static final String NOD_DEFAULT = "20";

   /** 操作ログ　Operation種別*/
   private static final String ACTION = "OA2501";

   /** 操作ログ　実行結果*/
   private static final String STATUS_NEW = "OS0102";
   /**
    * The status chosen by the branch taken is passed to LogManager.writeOperationLog at the end of
    * the request.
    */
   private static final String STATUS_ALL = "OS0101";
   private static final String STATUS_REFRESH = "OS0102";

   /** コンストラクタ */
   public VgroupSearchExecute() throws Exception 
   {
      /* 親クラスのコンストラクタを呼び出し(変えるな) */
      super("VgroupSearchExecute");
   }

   @Override
   public void processRequest(Hashtable dataArg, HttpServletRequest reqArg,
         HttpServletResponse resArg, ServletConfig configArg)
         throws ServletException, IOException, SQLException, CommonException,
         Exception {
      /* 親クラスのメソッドを呼び出し(変えるな)*/
        super.processRequest(dataArg, reqArg, resArg, configArg);
        
        logger.debug(this.getClass().toString() + " :Start!");
        SearchVgroup srchVgroup = null;
        
        String status = null;
        
        // OPERATION(new:共通、all：出力全て、refresh:再表示)
        String operation = (String)urlParameters.get(PARAM_OPERATION);
        
        // The login group id is raised to at least 100, so group 5 becomes 100 and group 250 stays
        // 250; this value is the default owner and the root of the allowed hierarchy.
        int groupId = mLoginUserEntity.getGroupID() < 100 ? 100 : mLoginUserEntity.getGroupID();
        // This check must come before the equals calls below, which would throw
        // NullPointerException on a missing parameter.
        if(isNullOrEmpty(operation))
        {
            logger.error(reqArg.getRemoteAddr() + "," + PARAM_OPERATION + " is null");
            throw new CommonException("SYS004");
        }
        
        if(!operation.equals(OPERATION_REFRESH) && !operation.equals(OPERATION_NEW) && !operation.equals(OPERATION_ALL))
        {
            logger.error(req.getRemoteAddr() + "," + PARAM_OPERATION + " is " + operation);
            throw new CommonException("SYS004");
        }
        
        // Refresh needs criteria that an earlier new or all search saved in the session; a session
        // without them is rejected with SYS004.
        if(operation.equals(OPERATION_REFRESH))
        {
            srchVgroup = (SearchVgroup)session.getAttribute("SEARCH_VGROUP");
            if(srchVgroup == null)
            {
                logger.error(reqArg.getRemoteAddr() + "," + "SearchVgroup is null");
                throw new CommonException("SYS004");
            }
            
            status = STATUS_REFRESH;
        }
        else
        {
            // Both new and all start from default criteria owned by groupId; all keeps them
            // unchanged, and new overwrites them from the request.
            srchVgroup = new SearchVgroup("",groupId,true,false);
            
            if(operation.equals(OPERATION_NEW))
            {
                String vgroupName  =(String)urlParameters.get(this.PARAM_VGROUP_NAME);
                // An absent OWNER_GROUP_ID falls back to groupId; a non-numeric value makes
                // parseInt throw NumberFormatException, which leaves the method unconverted.
                int ownerGroupId = urlParameters.get(this.PARAM_OWNER_GROUP_ID) == null ? 
                        groupId : Integer.parseInt((String)urlParameters.get(this.PARAM_OWNER_GROUP_ID));
                        
                String switchOwner = urlParameters.get(this.PARAM_SWITCH_OWNER) == null ? 
                        OPERATION_ALL : (String)urlParameters.get(this.PARAM_SWITCH_OWNER);
                        
                // allSearch is true when SWITCH_OWNER is absent or equals "all"; any other value
                // makes it false.
                boolean allSearch  = switchOwner.equals(OPERATION_ALL);

                // Only the presence of USED_OWNER_GROUP_ID counts; its value is ignored.
                boolean usedGroup = urlParameters.get(this.PARAM_USED_OWNER_GROUP_ID) != null; 
                
                srchVgroup.setVgroupName(vgroupName);
                srchVgroup.setOwnerGroupId(ownerGroupId);
                srchVgroup.setAllSearch(allSearch);
                srchVgroup.setUsedOwnerGroupId(usedGroup);
                
                status = STATUS_REFRESH;
            }
            else if(operation.equals(OPERATION_ALL))
            {
                status = STATUS_ALL;
            }
        }

        // The page size is set to 20 only when the session has none, so a value already in the
        // session is kept.
        String vgrpNod = (String)session.getAttribute("VGROUP_NOD");
        if(vgrpNod == null)
        {
            vgrpNod = NOD_DEFAULT;
            session.setAttribute("VGROUP_NOD", vgrpNod);
        } 
        
        Group group = null;
        LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup = null;
        
        try
        {
            group = new Group(groupId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommonException("RDB022",e);
        }

        
        try
        {
            mapGroup = group.getGroupModelHierarchyMap();
        }
        catch (SQLException e)
        {
            logger.error(req.getRemoteAddr()+ "," + e.getMessage() + "," + e.getSQLState());
            e.printStackTrace();
            throw new CommonException("RDB022",e);
        }
        
        // The owner group must be a key in the login group's hierarchy map, so owners outside that
        // tree are rejected with GRP200.
        if(mapGroup.get(srchVgroup.getOwnerGroupId()) == null)
        {
           logger.error(req.getRemoteAddr() + "," + "GROUP_ID is Illegal");
           throw new CommonException("GRP200");
        }
        
        LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapSearch = mapGroup;
        
        // When the owner differs from the login group, the search covers the owner's own hierarchy
        // instead; exceptions from this lookup are not wrapped in RDB022.
        if(groupId != srchVgroup.getOwnerGroupId())
        {
            group = new Group(srchVgroup.getOwnerGroupId());
            mapSearch = group.getGroupModelHierarchyMap();
        }
        
        // The map keys are copied in the map's iteration order into the id array that the where
        // clause uses.
        int[] groupIdList = new int[mapSearch.size()];
        int index = 0;
        for(Integer i : mapSearch.keySet())
        {
            groupIdList[index++] = i;
        }
        
        Vgroup vgroup = null;
        VgrpBelong vgrpBelong = null;
        
        try
        {
           // Vgroup must load first, because VgrpBelong is built from the virtual group ids it
           // returns.
           vgroup = new Vgroup(srchVgroup.getWhereQuery(groupIdList));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommonException("RDB022",e);
        }
        
        try
        {
                vgrpBelong = new VgrpBelong(vgroup.getVgroupIdList());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommonException("RDB022",e);
        }
        
        // GROUP_MAP holds the login group's full hierarchy, not the narrower map used for the
        // search.
        session.setAttribute("GROUP_MAP", mapGroup);
        // Storing the criteria here is what lets a later refresh rerun the same search.
        session.setAttribute("SEARCH_VGROUP", srchVgroup);
        session.setAttribute("VGROUP", vgroup);
        session.setAttribute("VGRP_BELONG", vgrpBelong);
        reqArg.setAttribute("OPERATION", operation);
        
        ServletContext sc = configArg.getServletContext();
        // The page is forwarded before the operation log is written, so an exception during the
        // forward means no log entry is made.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VGROUP_LIST")).forward(reqArg, resArg);
        
        LogManager.writeOperationLog(
                2,
                new Timestamp(System.currentTimeMillis()),
                "web", login.getOrgLoginID(),
                login.getGroupID(), reqArg.getRemoteAddr(),
                ACTION, status, "");
        logger.info(reqArg.getRemoteAddr()+ "," + login.getOrgLoginID());
   }
   
}
