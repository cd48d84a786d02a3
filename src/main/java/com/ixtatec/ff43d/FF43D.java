package com.ixtatec.ff43d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.GameScreen;

public class FF43D extends MIDlet implements Runnable {

	private GameScreen game;
	
	/**
	 * At the start of the game, indicate whether the nickname is already been
	 * loaded into the game.
	 */
	public boolean nicknameLoaded = false;
 
	public FF43D() {
		game = new GameScreen(this);
	}

	/**
	 * The traditional method used to startup your application
	 * 
	 */
	public void startApp() {
		// Any failure while starting the canvas ends the MIDlet instead of leaving it half
		// started.
		try
		{
			game.startGame();
		}
	    catch (Error e)
	    {
	    	System.out.println(e);
	    	notifyDestroyed();
	    }
	    catch (Exception e)
	    {
	    	System.out.println(e);
	    	notifyDestroyed();
	    }
	}

	/**
	 * The traditional method used to signal to the application that it will not
	 * be resumed
	 */
	public void destroyApp(boolean unconditional) {
		game.shutdownGame();
	}

	/**
	 * The traditional method used to signal to the application that it will
	 * pause at first
	 */
	public void pauseApp() {
		game.hideNotify();
	}
	
	public final void setLanguage(String language)
	{
		Actor.init(this, language);
	}

	/**
	 * Retrieve the nickname of this current player, return a blank string if
	 * the behavior was successful and there is no nickname inside, returns
	 * null if there is an exception happened while trying to retrieve the
	 * nickname.
	 * 
	 * @return	null, if exception occured.
	 * 			blank string, if operation successful but there is no nickname.
	*******************************************************************************/
	public final String getNickname()
	{
		try
		{
			StringBuffer nickname = new StringBuffer();
			final int responseValue = Actor.lookupUserProp("nickname",
					nickname);
			
			// Any positive response means a nickname was found. -40 means the fetch worked but no
			// nickname is stored. Every other value, like an exception, gives null.
			if( responseValue > 0 )
			{
				game.mayBeRegistered = true;
				return game.mapString(nickname.toString());
			}
			else if( responseValue == -40)
			{
				game.mayBeRegistered = false;
				return "";
			}
			else
			{
				return null;
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	/**
	 * Retrieve the nickname of this current player, and load it to current game.
	*******************************************************************************/
	public final void loadNickname()
	{
		if( !nicknameLoaded )
		{
			// Set before the fetch, so a failed or empty fetch is never tried again for the life
			// of this object.
			nicknameLoaded = true;
			StringBuffer nickname = new StringBuffer();

			final int responseValue = Actor.lookupUserProp("nickname",
					nickname);
			if( responseValue > 0 )
			{
				// Compares references, not contents, so this is true whenever the two strings are
				// separate objects, even if their text is equal.
				if( game.playerName != nickname.toString() )
				{
					game.playerName = nickname.toString();
					game.playerName = game.mapString(game.playerName);
					// Clears all 15 slots first so characters left over from a longer earlier name
					// do not stay past the end of a shorter new one.
					for( int loop = 0; loop < 15; loop++ )
					{
						game.gameData.fontGlyphs[loop] = 0;
					}
					// Indexes fontGlyphs by the length of the encoded text, so an encoded name
					// longer than 15 characters throws ArrayIndexOutOfBoundsException here.
					for( int loop = 0; loop < game.playerName.length(); loop++ )
					{
						game.gameData.fontGlyphs[loop] = game.playerName.charAt(loop);
						game.gameData.resetProfile();
					}
				}
			}
		}
	}
	
	public final void checkCachedHighscore()
	{
		System.out.println("checkCachedHighscore()");
		System.out.println("theGame.game_profile.m_iCachedHighscoreToPost = " + game.gameData.errorFlag);
		// Only a cached flag of 1 triggers a resend. The flag is cleared only when the send
		// returns a positive id, so a failed send is tried again on the next run.
		if(game.gameData.errorFlag==1)
		{
			StringBuffer response = new StringBuffer();
			int iEventId = Actor.addHighScore(
					game.gameData.posX, null, null, response);
			if( iEventId > 0 )
			{
				game.gameData.errorFlag=0;
			}
		}
	}
	
	/**
	 * Closes in the order output, input, connection, and swallows each failure so one bad close
	 * does not stop the rest. Any argument may be null.
	 */
	public static void closeQuietly(HttpConnection c, DataOutputStream out, DataInputStream in) {
		if(out != null)try{out.close();} catch(Exception e){}
		if(in != null)try{in.close();} catch(Exception e){}
		if(c != null)try{c.close();} catch(Exception e){}
	}
 
	public void run() {
		try {
			checkCachedHighscore();

			// requestState picks which network request this background run performs. Values with no
			// case fall through to the reset below.
			switch (game.requestState) {
			case 0: {
				// To hold the returned value from Http Connection
				StringBuffer responseValue = new StringBuffer();

				// Strip surrounding whitespace from the entered name
				final String convertedInput = game.playerName.trim();

				// Modes two and three also send registrationCode with the name. Other modes send null
				// in its place.
				if (game.isSprVariant() || game.isCngVariant()) {
					final int userSubmissionResult = Actor.registerUser(convertedInput,
							game.registrationCode, responseValue);
					
					final String theResponse = responseValue.toString();
					if (userSubmissionResult > 0) {
						game.setMessage(responseValue.toString(),false);
						game.playerName = convertedInput;
						game.hasMessage = true;
					} else {
						String errorMessage = new String(responseValue
								.toString());
						game.setMessage(errorMessage,true);
					}
				} else
				{
					final int userSubmissionResult = Actor.registerUser(convertedInput,
							null, responseValue);
					
					final String theResponse = responseValue.toString();
					if (userSubmissionResult > 0) {
						game.setMessage(responseValue.toString(),false);
						game.playerName = convertedInput;
						game.hasMessage = true;
					} else {
						String errorMessage = new String(responseValue
								.toString());
						game.setMessage(errorMessage,true);
					}
				}

				break;
			}
			case 1: {
				// get the string result from the web server.
				StringBuffer result = new StringBuffer();
				final int responseVal = Actor.addHighScore(
						game.requestCode, null, null, result);

				// GET THE RESULT STRING FROM THE HTTP CONNECTION HERE.
				game.showError(responseVal, result.toString());
				break;
			}
			case 2: {
				// get the integer result from the web server.
				final int iHintIndex = Actor.rateGame(
						game.requestCode, null);

				game.setHint(iHintIndex);
				break;
			}
			case 3: {
				loadNickname();

				int count = 0;

				game.dataReady = false;

				DataInputStream dis = Actor.getHighScore(0, game.pendingMode, null);
                                
				int failed = 0; // assume not failed

				if (dis != null) {
					Actor succeeded = new Actor(false, false, false);

					int ptr1 = succeeded.readFrom(dis);

					// If load returns a negative value, count stays 0, so every slot is filled
					// with placeholder entries.
					if (ptr1 > -1) {
						count = succeeded.entryCount;
						// Caps the loaded entry count at the size of the local arrays so the copy
						// below cannot overrun them.
						if (count > game.pendingMode)
							count = game.pendingMode;
					}

					// set to the last entry+1
					game.entryCount = count;

					game.playerRank = succeeded.accelX;

					// Fills every one of the pendingMode slots: the first count slots are copied
					// from the loaded table, and the rest get a null name, score 0 and id j + 1,
					// so slot 4 gets id 5.
					for (int j = 0; j < game.pendingMode; j++) {
						if (j < count) {
							game.ranks[j] = succeeded.aiResult[j];
							game.scores[j] = succeeded.bounds[j];

							if(succeeded.labels[j]!= null)
							{
								game.names[j] = succeeded.labels[j];
							}
							else
							{
								game.names[j] = null;
							}
						} else {
							game.names[j] = null;
							game.scores[j] = 0;
							game.ranks[j] = j + 1;

						}
					}
				} else {
					failed = 1; // failed
				}

				// Passes true only when the stream opened. A table that opened but failed to load
				// still counts as success.
				game.setLeaderboardReady(failed < 1);
				break;
			}
			case 4: {
				HttpConnection c = null;
				DataOutputStream out = null;
				DataInputStream in = null;
				
				try
				{
					c = Actor.openEntryConnection();
					out = Actor.openRequest(c,1);
					out.writeUTF("M7RecommendGame");
					
					in = Actor.openDataStream(c);
					
					int result = in.readInt();
					// When result is not positive, no callback runs, so the caller hears neither
					// success nor failure.
					if( result > 0 )
					{
						int amountToRead = in.readInt();
						String apps = new String();
						// Joins the names with commas and no trailing comma, so three names a, b,
						// c become "a,b,c".
						for( int loop=0; loop < amountToRead; loop++ )
						{
							apps =  apps + in.readUTF();
							
							if( (loop+1) < amountToRead )
							{
								apps = apps + ",";
							}
						}
						
						if( amountToRead != 0 )
						{
							game.setStatus(false,apps);
						}
						else
						{
							game.setStatus(false,null);
						}
					}				
				}
				catch(Exception e)
				{
					game.setStatus(true,null);
				}
				finally
				{
					closeQuietly(c,out,in);
				}
				
				break;
			}
			case 5: {
				HttpConnection c = null;
				DataOutputStream out = null;
				DataInputStream in = null;
				
				try
				{
					c = Actor.openEntryConnection();
					out = Actor.openRequest(c,1);
					out.writeUTF("M7GetUserStats");
					out.writeUTF("");
					
					in = Actor.openDataStream(c);
	
					int result = in.readInt();
					if( result > 0 )
					{
						int count = in.readInt();
						Hashtable apps = new Hashtable(count);
						for( int loop=0; loop < count; loop++ )
						{
							String key = in.readUTF();
							String item = in.readUTF();
							
							apps.put(key,item);
						}
						
						// An empty map covers both count zero and a count of pairs whose keys are
						// all duplicates of one another.
						if( apps.size() != 0 )
						{							
							if( apps.get("avgScore") != null )
							{
								game.thirdStat = (String)apps.get("avgScore"); 
							}
							if( apps.get("bestRank")!= null )
							{
								game.secondStat = (String)apps.get("bestRank"); 
							}
							if( apps.get("gamesPlayed")!= null )
							{
								apps.get("gamesPlayed"); 
							}
							if( apps.get("notCompleted")!= null )
							{
								apps.get("notCompleted"); 
							}
							if( apps.get("lastPlay")!= null )
							{
								game.firstStat = (String)apps.get("lastPlay"); 
							}
							if( apps.get("highScore")!= null )
							{
								game.fourthStat = String.valueOf(apps.get("highScore"));
							}
							game.setSaveState(true, false);
						}
						else
						{
							game.setSaveState(false, false);
						}
					}
				}
				catch( Exception e )
				{
					game.setSaveState(false,true);
				}
				finally
				{
					closeQuietly(c,out,in);
				}
			
				break;
			}
				case 6: {
				game.dataReady = false;

				StringBuffer nickname = new StringBuffer();

				final int responseValue = Actor.lookupUserProp("nickname",
						nickname);

				
				// dataReady is set back to true whatever the fetch returned, so waiters are
				// released on failure too.
				game.dataReady = true;

				String str = null;

				if (responseValue > 0) {
					str = nickname.toString();
				}

				// Passes null when no nickname was returned.
				game.setName(str);

				break;
			}
			}

			// Resets the request selector after any case finishes so the next run does nothing
			// unless a new request is set. An exception skips this reset, so requestState keeps its
			// value.
			game.requestState = -1;
		} catch( Exception e )
		{
			// err happened
		}
	}
        
        
        public final void readAppProperties()
        {
                String nextUrl = getAppProperty("UNITYDEPLOYED");

                boolean demoMode = false;

                if (getAppProperty("UNITYDEMOMODE")!=null&&getAppProperty(
                        "UNITYDEMOMODE").equals("Y")) {
                    demoMode = true;
                }

                // To set the communityEnabled flag //
                if(getAppProperty("OPERATORCOMMUNITY")!=null)
                {
                    GameScreen.setVariant(getAppProperty("OPERATORCOMMUNITY"));
                    if(GameScreen.isCngVariant()||GameScreen.isIpcVariant()
                            ||GameScreen.isSprVariant())
                    {
                        game.communityEnabled = true;
                        Actor.init(this, "en");
                    }
                    else
                    {
                        game.initMenus();
                        game.communityEnabled = false;
                    }
                }
                else
                    game.resetState();


                // Demo mode or a missing UNITYDEPLOYED property skips the flags and starts the
                // game directly.
                if (nextUrl != null && !demoMode) {
                        try {

                                int flags = Integer.parseInt(nextUrl);

                                game.online = false;
                                game.registered = false;

                                // Bit 1 allows name entry and bit 2 allows continuing, so a value
                                // of 3 enables both.
                                if ((flags & 1) > 0)
                                        game.online = true;

                                if ((flags & 2) > 0)
                                        game.registered = true;
                        }

                        // Is not a number, so will just
                        // consume as if operator is not in the
                        // community.
                        catch (NumberFormatException e) {
                                game.communityEnabled = false;
                        }
                }
                else
                {
                    game.resetState();
                }

        }

}
