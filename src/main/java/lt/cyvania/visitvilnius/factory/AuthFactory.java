/*
 * Picks the authentication object for the current user from a login type number stored in
 * BaseAuth's shared preferences: getLoginType reads the number and getAuth maps it to one BaseAuth
 * subclass.
 */
package lt.cyvania.visitvilnius.factory;

import android.content.Context;

import lt.cyvania.visitvilnius.auth.AnonymousAuth;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.GAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;

public class AuthFactory
{	
	//#######################################################
	//returns login type
	//#######################################
	private static int getLoginType(Context context)
	{
		// -1 is returned when no login type has been stored yet, and getAuth sends that value to
		// its default branch.
		return BaseAuth.getSharedPreferences(context).getInt(BaseAuth.LOGIN_TYPE, -1);
	}
	//-------------------------------------------------------

	//#######################################################
	//Returns auth object by login type. Returns NativeAuth if can't find
	//#######################################
	public static BaseAuth getAuth(Context context)
	{
		BaseAuth auth = null;
		
		int loginType = AuthFactory.getLoginType(context);
		
		// Types 1 to 4 each map to their own class; 3 and the default both give NativeAuth.
		switch(loginType)
		{
			case 1:
			{
				auth = new FBAuth();
				break;
			}
			case 2:
			{
				auth = new GAuth();
				break;
			}
			case 3:
			{
				auth = new NativeAuth();
				break;
			}
			case 4:
			{
				auth = new AnonymousAuth();
				break;
			}
			// Any missing or unknown type, such as -1 or 0, falls back to NativeAuth, so getAuth
			// never returns null.
			default:
			{
				auth = new NativeAuth();
				break;
			}
		}
		
		return auth;
	}
	//-------------------------------------------------------
}
