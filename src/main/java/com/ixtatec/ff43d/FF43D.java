package com.ixtatec.ff43d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.GameCanvas;

public class FF43D extends MIDlet implements Runnable {

	private GameCanvas game;
	
	/**
	 * At the start of the game, indicate whether the nickname is already been
	 * loaded into the game.
	 */
	public boolean nicknameLoaded = false;
 
	public FF43D() {
		game = new GameCanvas(this);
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
			game.start2();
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
		game.unload();
	}

	/**
	 * The traditional method used to signal to the application that it will
	 * pause at first
	 */
	public void pauseApp() {
		game.hideNotify();
	}
	
	public final void showMessage(String message)
	{
		Actor.showAlert(this, message);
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
			final int responseValue = Actor.fetch("nickname",
					nickname);
			
			// Any positive response means a nickname was found. -40 means the fetch worked but no
			// nickname is stored. Every other value, like an exception, gives null.
			if( responseValue > 0 )
			{
				game.isPlayingBack = true;
				return game.encodeText(nickname.toString());
			}
			else if( responseValue == -40)
			{
				game.isPlayingBack = false;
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

			final int responseValue = Actor.fetch("nickname",
					nickname);
			if( responseValue > 0 )
			{
				// Compares references, not contents, so this is true whenever the two strings are
				// separate objects, even if their text is equal.
				if( game.inputText != nickname.toString() )
				{
					game.inputText = nickname.toString();
					game.inputText = game.encodeText(game.inputText);
					// Clears all 15 slots first so characters left over from a longer earlier name
					// do not stay past the end of a shorter new one.
					for( int loop = 0; loop < 15; loop++ )
					{
						game.player.nicknameChars[loop] = 0;
					}
					// Indexes nicknameChars by the length of the encoded text, so an encoded name
					// longer than 15 characters throws ArrayIndexOutOfBoundsException here.
					for( int loop = 0; loop < game.inputText.length(); loop++ )
					{
						game.player.nicknameChars[loop] = game.inputText.charAt(loop);
						game.player.refresh();
					}
				}
			}
		}
	}
	
	public final void checkCachedHighscore2()
	{
		System.out.println("checkCachedHighscore()");
		System.out.println("theGame.game_profile.m_iCachedHighscoreToPost = " + game.player.cachedHighscore);
		// Only a cached flag of 1 triggers a resend. The flag is cleared only when the send
		// returns a positive id, so a failed send is tried again on the next run.
		if(game.player.cachedHighscore==1)
		{
			StringBuffer response = new StringBuffer();
			int iEventId = Actor.fetch(
					game.player.pendingScoreId, null, null, response);
			if( iEventId > 0 )
			{
				game.player.cachedHighscore=0;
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
			checkCachedHighscore2();

			// frameTick picks which network request this background run performs. Values with no
			// case fall through to the reset below.
			switch (game.frameTick) {
			case 0: {
				// To hold the returned value from Http Connection
				StringBuffer responseValue = new StringBuffer();

				// Strip surrounding whitespace from the entered name
				final String convertedInput = game.inputText.trim();

				// Modes two and three also send pendingParam with the name. Other modes send null
				// in its place.
				if (game.isModeTwo() || game.isModeThree()) {
					final int userSubmissionResult = Actor.fetch(convertedInput,
							game.pendingParam, responseValue);
					
					final String theResponse = responseValue.toString();
					if (userSubmissionResult > 0) {
						game.setNotice(responseValue.toString(),false);
						game.inputText = convertedInput;
						game.hasMessage = true;
					} else {
						String errorMessage = new String(responseValue
								.toString());
						game.setNotice(errorMessage,true);
					}
				} else
				{
					final int userSubmissionResult = Actor.fetch(convertedInput,
							null, responseValue);
					
					final String theResponse = responseValue.toString();
					if (userSubmissionResult > 0) {
						game.setNotice(responseValue.toString(),false);
						game.inputText = convertedInput;
						game.hasMessage = true;
					} else {
						String errorMessage = new String(responseValue
								.toString());
						game.setNotice(errorMessage,true);
					}
				}

				break;
			}
			case 1: {
				// get the string result from the web server.
				StringBuffer result = new StringBuffer();
				final int responseVal = Actor.fetch(
						game.hintIndex, null, null, result);

				// GET THE RESULT STRING FROM THE HTTP CONNECTION HERE.
				game.showStatus(responseVal, result.toString());
				break;
			}
			case 2: {
				// get the integer result from the web server.
				final int iHintIndex = Actor.fetch(
						game.hintIndex, null);

				game.setHint(iHintIndex);
				break;
			}
			case 3: {
				loadNickname();

				int count = 0;

				game.finished2 = false;

				DataInputStream dis = Actor.openStream(0, game.fadeFrames, null);
                                
				int failed = 0; // assume not failed

				if (dis != null) {
					Actor succeeded = new Actor(false, false, false);

					int ptr1 = succeeded.load(dis);

					// If load returns a negative value, count stays 0, so every slot is filled
					// with placeholder entries.
					if (ptr1 > -1) {
						count = succeeded.entryCount;
						// Caps the loaded entry count at the size of the local arrays so the copy
						// below cannot overrun them.
						if (count > game.fadeFrames)
							count = game.fadeFrames;
					}

					// set to the last entry+1
					game.entryCount = count;

					game.currentEntryId = succeeded.currentEntryId;

					// Fills every one of the fadeFrames slots: the first count slots are copied
					// from the loaded table, and the rest get a null name, score 0 and id j + 1,
					// so slot 4 gets id 5.
					for (int j = 0; j < game.fadeFrames; j++) {
						if (j < count) {
							game.entryIds[j] = succeeded.entryIds[j];
							game.entryScores[j] = succeeded.entryScores[j];

							if(succeeded.entryNames[j]!= null)
							{
								game.entryNames[j] = succeeded.entryNames[j];
							}
							else
							{
								game.entryNames[j] = null;
							}
						} else {
							game.entryNames[j] = null;
							game.entryScores[j] = 0;
							game.entryIds[j] = j + 1;

						}
					}
				} else {
					failed = 1; // failed
				}

				// Passes true only when the stream opened. A table that opened but failed to load
				// still counts as success.
				game.setRetry(failed < 1);
				break;
			}
			case 4: {
				HttpConnection c = null;
				DataOutputStream out = null;
				DataInputStream in = null;
				
				try
				{
					c = Actor.openConnection();
					out = Actor.openOutput(c,1);
					out.writeUTF("M7RecommendGame");
					
					in = Actor.openInput(c);
					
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
							game.onDownloadResult(false,apps);
						}
						else
						{
							game.onDownloadResult(false,null);
						}
					}				
				}
				catch(Exception e)
				{
					game.onDownloadResult(true,null);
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
					c = Actor.openConnection();
					out = Actor.openOutput(c,1);
					out.writeUTF("M7GetUserStats");
					out.writeUTF("");
					
					in = Actor.openInput(c);
	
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
								game.detailLine1 = (String)apps.get("avgScore"); 
							}
							if( apps.get("bestRank")!= null )
							{
								game.detailLine2 = (String)apps.get("bestRank"); 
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
								game.detailLine5 = (String)apps.get("lastPlay"); 
							}
							if( apps.get("highScore")!= null )
							{
								game.detailLine6 = String.valueOf(apps.get("highScore"));
							}
						}
						else
						{
							game.setDownloadState(false, false);
						}
						
						// Runs after the empty-map branch too, so an empty reply still ends in
						// setDownloadState(true, false).
						game.setDownloadState(true, false);
					}
				}
				catch( Exception e )
				{
					game.setDownloadState(false,true);
				}
				finally
				{
					closeQuietly(c,out,in);
				}
			
				break;
			}
				case 6: {
				game.finished2 = false;

				StringBuffer nickname = new StringBuffer();

				final int responseValue = Actor.fetch("nickname",
						nickname);

				
				// finished2 is set back to true whatever the fetch returned, so waiters are
				// released on failure too.
				game.finished2 = true;

				String str = null;

				if (responseValue > 0) {
					str = nickname.toString();
				}

				// Passes null when no nickname was returned.
				game.logMessage(str);

				break;
			}
			}

			// Resets the request selector after any case finishes so the next run does nothing
			// unless a new request is set. An exception skips this reset, so frameTick keeps its
			// value.
			game.frameTick = -1;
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

                // To set the hasName flag //
                if(getAppProperty("OPERATORCOMMUNITY")!=null)
                {
                    GameCanvas.modeFromName(getAppProperty("OPERATORCOMMUNITY"));
                    if(GameCanvas.isModeThree()||GameCanvas.isModeOne()
                            ||GameCanvas.isModeTwo())
                    {
                        game.hasName = true;
                        Actor.showAlert(this, "en");
                    }
                    else
                    {
                        game.dispose();
                        game.hasName = false;
                    }
                }
                else
                    game.startGame();


                // Demo mode or a missing UNITYDEPLOYED property skips the flags and starts the
                // game directly.
                if (nextUrl != null && !demoMode) {
                        try {

                                int flags = Integer.parseInt(nextUrl);

                                game.canEnterName = false;
                                game.canContinue = false;

                                // Bit 1 allows name entry and bit 2 allows continuing, so a value
                                // of 3 enables both.
                                if ((flags & 1) > 0)
                                        game.canEnterName = true;

                                if ((flags & 2) > 0)
                                        game.canContinue = true;
                        }

                        // Is not a number, so will just
                        // consume as if operator is not in the
                        // community.
                        catch (NumberFormatException e) {
                                game.hasName = false;
                        }
                }
                else
                {
                    game.startGame();
                }

        }

}
