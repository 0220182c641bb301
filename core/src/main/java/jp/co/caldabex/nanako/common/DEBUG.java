/*
 * Debug helpers for box arrays, each box being four rows of four values. One prints boxes as a
 * text grid, two count the values 0 to 9 in a flat or a box array, and one copies a flat array
 * into boxes in order. Printed output goes to System.out, while the log4j category records entry
 * and exit.
 */
package jp.co.caldabex.nanako.common;

import org.apache.log4j.Category;

/**
 * hackのためのデバッグ用関数
 */
public class DEBUG {
	private static Category log = Category.getInstance(DEBUG.class);
	/**
	 * ディスプレイに出力される形でBOXの中身をダンプ
	 * @param byte[][][] box
	 * @return boolean true
	 */
	public boolean dispBox(
		int holiboxes, byte[][][] box
	){
		final String MID = "DEBUG.dispBox( int , byte[][][] ): ";
		log.info( "Enter "+MID );

		int dispbox = 0;
		log.debug( "----- Box Image ------" );
		// A new row of boxes starts every holiboxes entries. Each row has a dashed border of
		// holiboxes*10+1 characters, because h runs from 0 to holiboxes*10 inclusive.
		for (int i=0; i<box.length ; i+=holiboxes) {
			for(int h=0;h<= holiboxes*5*2;h++){
			System.out.print("-");
			}
			System.out.println();
			for (int j=0; j<4; j++) {
				System.out.print("|");
				// Boxes per row are worked out against a total of 16. With holiboxes 5, 16 % 5 is
				// 1 and the limit is 15, so the rows at 0, 5 and 10 show five boxes and the row at
				// 15 shows one.
				if(i < 16 - 16%holiboxes){
				dispbox = holiboxes;
				} else {
				dispbox = 16%holiboxes;
				}
				for (int d=0; d < dispbox; d++){
					for(int k=0; k<4; k++){
					System.out.print(" ");
					System.out.print( box[i+d][j][k] );
					}
				if((d+1) != dispbox ){
				System.out.print(" |");
				}
				}
				System.out.println(" |");
			}
		}
		for(int h=0;h<= dispbox*5*2;h++){
		System.out.print("-");
		}
		System.out.println();
		log.info( "Exit  "+MID );

		return true;
	}

	/**
	 * challengeに対する数字の出現頻度を解析
	 * @param byte[] challenge
	 * @return boolean true
	 */
	public boolean dispCounter( byte[] nums ){
		final String MID = "DEBUG.dispCounter( byte[] ): ";
		log.info( "Enter "+MID );

		boolean f = true;
		if( f ){
			int[] count = new int[11];
			for(int i=0; i<11;i++ ){ count[i] = 0; }

			for(int i=0; i<nums.length; i++){
				// Only values 0 to 9 are counted, and slot 10 keeps their total, so {3, 3, 12, -1}
				// gives count[3] = 2 and a total of 2.
				if( 0<=nums[i] && nums[i]<=9 ){
					count[nums[i]] ++;
					count[10] ++;
				}
			}

			for(int i=0; i<10 ; i++){
				System.out.println( "elements of "+i+" value = "+ count[i] );
			}
			System.out.println( "total elements = "+ count[10] );
		}

		log.debug( "Exit  "+MID );
		return true;

	}

	/**
	 * BOXの画像から数字の出現頻度を解析
	 * @param byte[][][] box
	 * @return boolean true
	 */
	public boolean dispCounter( byte[][][] box ){
		final String MID = "DEBUG.dispCounter( byte[][][] ): ";
		log.info( "Enter "+MID );

		boolean f = true;
		if( f ){
			int[] count = new int[11];
			for(int i=0; i<11;i++ ){ count[i] = 0; }

			for(int i=0; i<box.length; i++){
			for(int j=0; j<box[i].length; j++){
			for(int k=0; k<box[i][j].length; k++){
				if( 0<=box[i][j][k] && box[i][j][k]<=9 ){
					count[box[i][j][k]] ++;
					count[10] ++;
				}
			}}}
			for(int i=0; i<10 ; i++){
				System.out.println( "elements of "+i+" value = "+ count[i] );
			}
			System.out.println( "total elements = "+ count[10] );
		}

		log.info( "Exit  "+MID );
		return true;

	}

	/**
	 * challengeの要素を順にBOXの画像に詰める
	 * @param int numbox:BOXの数
	 * @param byte[] nums:challenge
	 * @param byte[][][] dispbox:challengeから変換されたBOXの画像
	 * @return boolean 処理の正否
	 */
	public boolean getConfBoxImage( int numbox, byte[] nums, byte[][][] dispbox ){
		final String MID = "DEBUG.getConfBoxImage( int, byte[], byte[][][] ): ";
		log.info( "Enter "+MID );

		// The checks need nums to hold at least numbox*16 values and dispbox to be numbox boxes of
		// 4 by 4; otherwise an IllegalArgumentException is thrown before anything is written.
		if( nums.length<numbox*4*4)
			throw new IllegalArgumentException( MID+"CHALLENGE LENGTH." );
		if( dispbox.length != numbox )
			throw new IllegalArgumentException( MID+"NUM BOX." );

		for(int i=0; i<numbox; i++ ){
			if( dispbox[i].length != 4 )
				throw new IllegalArgumentException( MID+"BOX LINE." );
			for(int j=0; j<4; j++ ){
				if( dispbox[i][j].length != 4 )
					throw new IllegalArgumentException( MID+"BOX COL." );
			}
		}

		int s=0;
		// Box i, row j, column k gets nums[i*16 + j*4 + k]; entries past numbox*16 stay unused.
		for(int i=0; i<numbox; i++ ){
			for(int j=0; j<4; j++ ){
				for(int k=0; k<4; k++ ){
					dispbox[i][j][k] = nums[s++];
				}
			}
		}

		log.info( "Exit  "+MID );
		return true;
	}

}
