/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package jp.Fenrano.OMFI;

public final class Manifest 
{
	public final static class permission 
	{
		public final static String C2D_MESSAGE = "jp.Fenrano.OMFI.permission.C2D_MESSAGE";
	}
}
