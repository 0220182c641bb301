/*
 * Cached query beans over PROHIBITION_IMAGE in nanakodb, each constructor filtering by group,
 * image value, image ID or a named column. Every constructor excludes rows whose DELETE_FLAG is
 * '1'. After construction, get turns all loaded rows into model ProhibitionImage objects, while
 * getModel reads only the row at the cursor. Both throw the model's ValidationException as soon as
 * a model reports errors.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class ProhibitionImage extends CachedBean{

	private static final long serialVersionUID = 1L;

// Constructor (a deleted pattern, DELETE_FLAG '1' set by accessor.ProhibitionImage.delete, is in no result)
	public ProhibitionImage( ) throws CommonException,Exception {
				super("nanakodb",
					  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') order by GROUP_ID,IMAGE_ID");
	}
	public ProhibitionImage(int group_id) throws CommonException,Exception {
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and GROUP_ID = "+group_id+" order by IMAGE_ID");
	}
	/**
	 * valid must be non-null. TRUE adds INVALID_FLAG != '1', and FALSE matches rows whatever that
	 * flag holds. No ORDER BY is given, so row order is left to the database.
	 */
	public ProhibitionImage(String image,int group_id,Boolean valid) throws CommonException,Exception {
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and IMAGE = '"+Utilities.SQLEscape(image)+"' and GROUP_ID =" + group_id +(valid.booleanValue()?" and INVALID_FLAG != '1'":""));
	}
	/**
	 * Runs the same query as the single-int constructor; the two extra ints only select this
	 * overload.
	 */
	public ProhibitionImage(int group_id,int dummy1,int dummy2) throws CommonException,Exception {
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and GROUP_ID="+group_id+" order by IMAGE_ID");
	}
	public ProhibitionImage(String password,int group_id) throws CommonException,Exception{
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and (GROUP_ID=" + group_id + ") and (INVALID_FLAG!='1') and (IMAGE ='"+Utilities.SQLEscape(password)+"') order by IMAGE_ID");
	}
	/**
	 * Same as the password-and-group constructor, but also returns rows whose INVALID_FLAG is '1';
	 * dummy only selects the overload.
	 */
	public ProhibitionImage(int dummy,String password,int group_id) throws CommonException,Exception{
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and (GROUP_ID=" + group_id + ") and (IMAGE ='"+Utilities.SQLEscape(password)+"') order by IMAGE_ID");
	}
	public ProhibitionImage(int image_id,int group_id) throws CommonException,Exception{
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and IMAGE_ID = "+image_id + " and GROUP_ID =" + group_id);
	}
	public ProhibitionImage(String columnName,String param,int group_id) throws CommonException,Exception{
		super("nanakodb",
			  "select IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,GROUP_ID from PROHIBITION_IMAGE where (DELETE_FLAG!='1') and (GROUP_ID=" + group_id + ") and ("+columnName+" ='"+Utilities.SQLEscape(param)+"') order by IMAGE_ID");
	}


// 画像リストの取得メソッド（空のマップを返す）
	@SuppressWarnings("unchecked")
	public HashMap getList( ){
		
		HashMap piHash = new HashMap();
		
		return piHash;

	}
	public ArrayList get(int group_id) throws SQLException, ServletException, IOException,CommonException ,ValidationException {
		ArrayList proiList = new ArrayList( );
		jp.co.caldabex.nanako.admin.model.ProhibitionImage proi;
		int i=0;
		
		// Rows are added in cursor order from the first row. The first row whose model has
		// validation errors throws before it is added, and the list built so far is not returned.
		for( beforeFirst( ) ; next( ) ; ) {
			proi = new jp.co.caldabex.nanako.admin.model.ProhibitionImage( );
			proi.setImage_id( getInt( "IMAGE_ID" ) );
			proi.setImage_name( getString( "IMAGE_NAME" ) );
			proi.setImage( getString( "IMAGE" ) );
			proi.setInvalid_flag( getString("INVALID_FLAG") );
			
			ValidationException vException = new ValidationException( );
			vException = proi.getValidationException( );
			if( vException.getErrorSize( ) != 0 ) {
				throw vException;
			}

			proiList.add( i++ , proi );
		}
		return( proiList );
	}
	
	/**
	 * Reads whatever row the cursor is on without moving it, so the caller must position the
	 * cursor first. Unlike get, this also copies GROUP_ID into the model.
	 */
	public jp.co.caldabex.nanako.admin.model.ProhibitionImage getModel( int group_id , int image_id ) throws SQLException, ServletException, IOException ,ValidationException{
		jp.co.caldabex.nanako.admin.model.ProhibitionImage m_prohibition_image = new jp.co.caldabex.nanako.admin.model.ProhibitionImage( );
		m_prohibition_image.setImage_id( getInt( "IMAGE_ID" ) );
		m_prohibition_image.setImage_name( getString( "IMAGE_NAME" ) );
		m_prohibition_image.setImage( getString( "IMAGE" ) );
		m_prohibition_image.setInvalid_flag( getString("INVALID_FLAG") );
		m_prohibition_image.setGroup_id( getInt("GROUP_ID") );

		ValidationException vException = new ValidationException( );
		vException = m_prohibition_image.getValidationException( );
		if( vException.getErrorSize( ) != 0 ){
			throw vException;
		}
		return m_prohibition_image;
	}

}
