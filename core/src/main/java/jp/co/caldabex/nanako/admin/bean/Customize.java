/*
 * Reads panel_customize rows whose DELETE_FLAG is not '1', either all of them ordered by DESIGN_ID
 * or those matching one design ID. Each cached row is turned into a model Customize object holding
 * the apply flag, design ID and design name. getList returns these objects in a map keyed by
 * design ID, get returns them as a list, and getInputData converts only the current row. Each of
 * them throws the model's ValidationException as soon as a converted row reports errors.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 * Pannel design setter class
 */
public class Customize extends CachedBean {

	/**
	 * To search all the designs
	 * @exception CommonException
	 * @exception Exception
	 */
	public Customize() throws CommonException, Exception {
		super("nanakodb", 
				"select DESIGN_ID,DESIGN_NAME,APPLY_FLAG,REGIST_DATE,UPDATE_DATE"
				+ ",UPDATE_ID,DELETE_FLAG from panel_customize where DELETE_FLAG"
				+ " != '1' "
				+ " order by DESIGN_ID");
	}

	/**
	 * To search the specified design
	 * @param designID Design ID
	 * @exception CommonException
	 * @exception Exception
	 */
	public Customize( int designID ) throws CommonException, Exception {
		// The int design ID goes straight into the SQL text, and this constructor does not move
		// the cursor to a row.
		super("nanakodb", 
				"select DESIGN_ID,DESIGN_NAME,APPLY_FLAG,REGIST_DATE,UPDATE_DATE"
				+ ",UPDATE_ID,DELETE_FLAG from panel_customize where (DESIGN_ID="+ designID +")"
				+ " and (DELETE_FLAG"
				+ "!='1')");
	}

	/**
	 * To get designs
	 * @exception CommonException
	 * @exception SQLException
	 * @exception ValidationException
	 */
	public HashMap getList() throws java.sql.SQLException, 
		CommonException, ValidationException {
		HashMap ctmHash = new HashMap();
		// There is no beforeFirst here, so the loop starts from wherever the cursor already is;
		// get rewinds first.
		while ( next() ){
			jp.co.caldabex.nanako.admin.model.Customize ctm = 
				new jp.co.caldabex.nanako.admin.model.Customize();
			ctm.setApplyFlag( getString("APPLY_FLAG") );
			ctm.setDesignID( getInt("DESIGN_ID") );
			ctm.setDesignName( getString("DESIGN_NAME") );
			// The new ValidationException is replaced at once by the model's own; any error aborts
			// the walk, so no partial map is returned.
			ValidationException vException = new ValidationException();
	        vException = ctm.getValidationException();
            if ( vException.getErrorSize() != 0 ) {
                throw vException;
            }
			// The key is read again from the row, and a repeated DESIGN_ID overwrites the earlier
			// entry.
			ctmHash.put(new Integer( getInt("DESIGN_ID") ), ctm);
		}

		return ctmHash;
	}

	/**
	 * To get design
	 * @exception CommonException
	 * @exception SQLException
	 * @exception ValidationException
	 * @exception ServletException
	 * @exception IOException
	 */
	public ArrayList get() throws SQLException, ServletException, IOException, CommonException, 
		ValidationException {
		ArrayList _retList = new ArrayList();
		int i = 0;
		beforeFirst();
		while ( next() ){
			jp.co.caldabex.nanako.admin.model.Customize ctm = 
				new jp.co.caldabex.nanako.admin.model.Customize();
			ctm.setApplyFlag( getString("APPLY_FLAG") );
			ctm.setDesignID( getInt("DESIGN_ID") );
			ctm.setDesignName( getString("DESIGN_NAME") );
			ValidationException vException = new ValidationException();
	        vException = ctm.getValidationException();
            if ( vException.getErrorSize() != 0 ) {
                throw vException;
            }
			// i equals the list size, so add(i++, ...) appends in row order, which is DESIGN_ID
			// order under the no-argument constructor.
			_retList.add( i++, ctm );

		}

		return _retList;

	}

	/**
	 * To get design setting info
	 * @return design setting info
	 * @exception CommonException
	 * @exception SQLException
	 * @exception ValidationException
	 */
	public jp.co.caldabex.nanako.admin.model.Customize getInputData() throws SQLException, 
		CommonException, ValidationException {
		// Only the current row is read, so a caller must first position the cursor on a row.
		jp.co.caldabex.nanako.admin.model.Customize ctm = 
				new jp.co.caldabex.nanako.admin.model.Customize();
		ctm.setApplyFlag( getString("APPLY_FLAG") );
		ctm.setDesignID( getInt("DESIGN_ID") );
		ctm.setDesignName( getString("DESIGN_NAME") );
		ValidationException vException = new ValidationException();
        vException = ctm.getValidationException();

        if ( vException.getErrorSize() != 0 ) {
            throw vException;
        }

		return ctm;
	}

}
