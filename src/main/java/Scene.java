/*
 * Drives the online lobby screens: a form that switches between a name prompt, a waiting message,
 * a timeout message and two paged pick lists. A background thread polls Session until each
 * request's reply arrives. Commands set nextState and call showState(10), which shows the waiting
 * screen and starts the timeout. run acts only while state is 10 and ready is set, sending the
 * request nextState names, and on a usable reply moves to another nextState, shows a new screen,
 * or hands control back to GameScreen with state 0.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Scene extends Form implements CommandListener, Runnable
{	public static volatile boolean updating, ready;
	public static boolean running,nameTaken;
	/**
	 * state is the screen shown (0 once control returns to GameScreen); nextState is the step the
	 * waiting screen drives: 20 sends the player name, 40 confirms the returned user id, 50 stores
	 * the reply as session key, 60 and 70 fetch paged lists.
	 */
	public static int state,nextState;
	public static Scene instance;
	
	public static Command backCommand, refreshCommand, acceptCommand, joinCommand, reloadCommand, okCommand, prevCommand, nextCommand;
	public static String[] items;
	public static boolean choosing,isNew;
	public static String selectedItem;
	/**
	 * pageIndex is sent with list requests as the page parameter; pageCount comes from the list
	 * reply and decides whether prev and next are offered.
	 */
	public static int pageIndex,pageCount;
	/**
	 * Start time of the current wait in milliseconds; 0 means no timeout is being checked.
	 */
	public long waitStart;
	
	public Scene()
	{	super("");
		backCommand=new Command(MainMIDlet.getString(1),Command.BACK,1);
		refreshCommand=new Command(MainMIDlet.getString(72),Command.ITEM,2);
		prevCommand=new Command(MainMIDlet.getString(86),Command.ITEM,3);
		nextCommand=new Command(MainMIDlet.getString(85),Command.ITEM,4);
		acceptCommand=new Command(MainMIDlet.getString(73),Command.ITEM,5);
		joinCommand=new Command(MainMIDlet.getString(75),Command.ITEM,5);
		reloadCommand=new Command(MainMIDlet.getString(74),Command.ITEM,6);
		okCommand=new Command(MainMIDlet.getString(0),Command.OK,1);
		updating=false;ready=false;running=true;
		setCommandListener(this);
		new Thread(this).start();
	}
	
	/**
	 * Drops the command when updating is set, so a command arriving while another is handled or
	 * while showState rebuilds the form is ignored.
	 */
	public void commandAction(Command c, Displayable d)
	{	if(updating)
			return;
		updating=true;
		if(c==List.SELECT_COMMAND || c==backCommand || c==refreshCommand || c==acceptCommand || c==joinCommand || c==reloadCommand || c==okCommand || c==prevCommand || c==nextCommand)
		{	choosing=false;
			if(c==List.SELECT_COMMAND)
				System.out.println("here");
			// Back waits for Session to finish any request in flight, then returns to GameScreen
			// and sets state 0 so run stops acting on replies.
			if(c==backCommand)
			{	switch(state)
				{	default:
						while(Session.busy)
						{	try
							{	Thread.yield();
								
							}
							catch(Exception e){}
						}
						GameScreen.returnState=GameScreen.S_ONLINE;
						MainMIDlet.display.setCurrent(GameScreen.instance);
						state=0;
						break;
				}
			}
			else if(c==refreshCommand)
			{	items=null;
				nextState=state;
				showState(10);
			}
			else if(c==prevCommand)
			{	pageIndex--;
				// Stepping back from the first page wraps to the last, e.g. pageIndex 0 with
				// pageCount 4 becomes 3.
				if(pageIndex<0)
					pageIndex=pageCount-1;
				items=null;
				nextState=state;
				showState(10);
			}
			else if(c==nextCommand)
			{	// a full page holds 15 entries; otherwise wrap back to the first page
				if(((ChoiceGroup)get(0)).size()==15)
					pageIndex++;
				else
					pageIndex=0;
				items=null;
				nextState=state;
				showState(10);
			}
			else if(c==acceptCommand || c==joinCommand)
			{	choosing=true;
				// Accept and join resend the current list request with choosing set, so run sends
				// the highlighted entry instead of the list and handles the reply as a selection.
				ChoiceGroup cg=(ChoiceGroup)get(0);
				selectedItem=cg.getString(cg.getSelectedIndex());
				GameScreen.otherName=selectedItem;
				nextState=state;
				showState(10);
			}
			else if(c==reloadCommand)
			{	nextState=state;
				showState(10);
			}
			else if(c==okCommand)
			{	if(state==20)
				{	boolean legit=true;
					String tmp;
					
					// The name is trimmed and upper-cased; as the field holds at most 8 chars,
					// only names of exactly 8 pass the length test, and each char must be A-Z or
					// 0-9. A rejected name rebuilds the field with a message label, e.g. abc1234
					// fails on length and ab-12345 on the char test.
					GameScreen.playerName=((TextField)get(0)).getString().trim().toUpperCase();
					if(GameScreen.playerName.length()<8)
					{	delete(0);
						append(new TextField(MainMIDlet.getString(84),GameScreen.playerName,8,TextField.ANY));
						legit=false;
					}
					else
					{	for(int i=0;i<GameScreen.playerName.length();i++)
						{	tmp=GameScreen.playerName.substring(i,i+1);
							if((tmp.compareTo("A")<0 || tmp.compareTo("Z")>0) && (tmp.compareTo("0")<0 || tmp.compareTo("9")>0))
							{	delete(0);
								append(new TextField(MainMIDlet.getString(81),GameScreen.playerName,8,TextField.ANY));
								legit=false;
								break;
							}
						}
					}
					if(legit)
					{	MainMIDlet.store.put("NAM",GameScreen.playerName);
						MainMIDlet.store.save();
						nextState=20;
						showState(10);
					}
				}
			}
		}
		updating=false;
	}
	
	/**
	 * Each pass with state 10 and ready set runs one step of the request nextState names: check
	 * the timeout, then collect a pending reply or send the request, which itself returns an empty
	 * string, so progress comes on a later pass through Session.getResponse. An E reply clears
	 * responsePending so the next pass sends again; an empty reply means still waiting.
	 */
	public void run()
	{	while(running)
		{	if(ready && state==10)
			{	switch(nextState)
				{	case 20:
						if(waitStart!=0l && System.currentTimeMillis()-waitStart>Session.timeoutSeconds*1000)
						{	showState(30);
							continue;
						}
						String resp;
						if(Session.responsePending)
						{	resp=Session.getResponse();
							if(resp.equals("E"))
								Session.responsePending=false;
						}
						else
							resp=Session.instance.sendRequest(8,GameScreen.token+GameScreen.playerName,true);
						if(!resp.equals("") && !resp.equals("E"))
						{	Session.responsePending=false;
							// A reply starting with 0 re-shows the name prompt with the taken-name
							// message; otherwise the rest of the reply is the user id and the wait
							// restarts for step 40.
							if(resp.substring(0,1).equals("0"))
							{	nameTaken=true;
								showState(20);
								continue;
							}
							else
							{	GameScreen.userId=resp.substring(1);
								waitStart=System.currentTimeMillis();
								nextState=40;
							}
						}
						break;
					case 40:
						if(waitStart!=0l && System.currentTimeMillis()-waitStart>Session.timeoutSeconds*1000)
						{	showState(30);
							continue;
						}
						if(Session.responsePending)
						{	resp=Session.getResponse();
							if(resp.equals("E"))
								Session.responsePending=false;
						}
						else
							resp=Session.instance.sendRequest(9,GameScreen.userId,true);
						if(!resp.equals("") && !resp.equals("E"))
						{	Session.responsePending=false;
							// Only the reply 1 finishes: the user id is stored under UID and
							// control goes to GameScreen; any other usable reply is dropped and
							// the next pass sends the request again.
							if(resp.equals("1"))
							{	MainMIDlet.store.put("UID",GameScreen.userId);
								MainMIDlet.store.save();
								GameScreen.returnState=GameScreen.S_FETCH_COUNT;
								MainMIDlet.display.setCurrent(GameScreen.instance);
								state=0;
							}
						}
						break;
					case 50:
						if(waitStart!=0l && System.currentTimeMillis()-waitStart>Session.timeoutSeconds*1000)
						{	showState(30);
							continue;
						}
						if(Session.responsePending)
						{	resp=Session.getResponse();
							if(resp.equals("E"))
								Session.responsePending=false;
						}
						else
							resp=Session.instance.sendRequest(11,GameScreen.userId,true);
						if(!resp.equals("") && !resp.equals("E"))
						{	Session.responsePending=false;
							Session.sessionKey=resp;
							waitStart=System.currentTimeMillis();
							nextState=60;
						}
						break;
					case 60:
						if(waitStart!=0l && System.currentTimeMillis()-waitStart>Session.timeoutSeconds*1000)
						{	showState(30);
							continue;
						}
						if(Session.responsePending)
						{	resp=Session.getResponse();
							if(resp.equals("E"))
								Session.responsePending=false;
						}
						else
						{	if(choosing)
								resp=Session.instance.sendRequest(12,GameScreen.userId+"1"+selectedItem,true);
							else
							{	String data="";
								if(items!=null)
									for(int i=0;i<items.length;i++)
										data+=items[i];
								resp=Session.instance.sendRequest(12,GameScreen.userId+"0"+data,true);
							}
						}
						if(!resp.equals("") && !resp.equals("E"))
						{	Session.responsePending=false;
							if(choosing)
							{	GameScreen.playerCount=Integer.parseInt(resp.substring(1,2))-1;
								GameScreen.currentPlayer=0;
								GameScreen.returnState=GameScreen.S_NEWGAME;
								MainMIDlet.display.setCurrent(GameScreen.instance);
								state=0;
								choosing=false;	
							}
							else
							{	// page count in chars 1-3, then 8-character entries
								try
								{	pageCount=Integer.parseInt(resp.substring(1,4));
									// E.g. a 28-char reply gives (28-4)/8 = 3 entries from chars
									// 4-11, 12-19 and 20-27; a reply that fails to parse leaves
									// the waiting screen up, so the request is sent again.
									items=new String[(resp.length()-4)/8];
									for(int i=0;i<items.length;i++)
										items[i]=resp.substring(4+i*8,12+i*8);
									showState(60);
								}
								catch(Exception e){}					
							}
						}
						break;
					case 70:
						if(waitStart!=0l && System.currentTimeMillis()-waitStart>Session.timeoutSeconds*1000)
						{	showState(30);
							continue;
						}
						if(Session.responsePending)
						{	resp=Session.getResponse();
							if(resp.equals("E"))
								Session.responsePending=false;
						}
						else
						{	if(choosing)
								resp=Session.instance.sendRequest(13,GameScreen.userId+"1"+selectedItem,true);
							else
								resp=Session.instance.sendRequest(13,GameScreen.userId+"0",true);
						}
						if(!resp.equals("") && !resp.equals("E"))
						{	Session.responsePending=false;
							// For a choice, the first char picks the outcome: 1 restarts the
							// timeout and keeps polling, 2 shows a fresh list under the isNew
							// title, 3 reads player count, current player and session key from
							// char 1, char 2 and char 3 onward and enters the game.
							if(choosing)
							{	if(resp.substring(0,1).equals("1"))
									waitStart=System.currentTimeMillis();
								else if(resp.substring(0,1).equals("2"))
								{	pageCount=Integer.parseInt(resp.substring(1,4));
									items=new String[(resp.length()-4)/8];
									for(int i=0;i<items.length;i++)
										items[i]=resp.substring(4+i*8,12+i*8);
									isNew=true;
									showState(70);
									choosing=false;
								}
								else if(resp.substring(0,1).equals("3"))
								{	GameScreen.playerCount=Integer.parseInt(resp.substring(1,2))-1;
									GameScreen.currentPlayer=Integer.parseInt(resp.substring(2,3));
									Session.sessionKey=resp.substring(3);
									GameScreen.returnState=GameScreen.S_NEWGAME;
									MainMIDlet.display.setCurrent(GameScreen.instance);
									state=0;
									choosing=false;	
								}
							}
							else if(resp.length()>1)
							{	pageCount=Integer.parseInt(resp.substring(1,4));
								items=new String[(resp.length()-4)/8];
								for(int i=0;i<items.length;i++)
									items[i]=resp.substring(4+i*8,12+i*8);
								isNew=false;
								showState(70);
							}
						}
						break;
					default:
						// Any other nextState just becomes the shown state, and clearing ready
						// stops the loop from acting again.
						state=nextState;
						ready=false;
						break;
				}
			}
		}
	}
	
	/**
	 * Rebuilds the form from scratch: removes every item and command, then adds those of screen
	 * st. state and ready are set last so run never acts on a half-built screen; of the screens,
	 * only 10 sets waitStart.
	 */
	public void showState(int st)
	{	System.gc();
		updating=true;
		waitStart=0;
		
		for(int i=size()-1;i>=0;i--)
			delete(i);
		removeCommand(refreshCommand);removeCommand(prevCommand);removeCommand(nextCommand);removeCommand(acceptCommand);removeCommand(joinCommand);
		removeCommand(reloadCommand);removeCommand(backCommand);removeCommand(okCommand);
		setTitle("");

		switch(st)
		{	case 10:
				append(new StringItem("",MainMIDlet.getString(77)));
				addCommand(backCommand);
				waitStart=System.currentTimeMillis();
				break;
			case 20:
				setTitle(MainMIDlet.getString(78));
				append(new TextField(MainMIDlet.getString(nameTaken ? 80 : 79),
				GameScreen.playerName,8,TextField.ANY));
				addCommand(okCommand);addCommand(backCommand);
				break;
			case 30:
				append(new StringItem("",MainMIDlet.getString(82)));
				addCommand(backCommand);
				break;
			case 60:
				setTitle(MainMIDlet.getString(68));
				if(items==null || items.length<=0)
					append(new StringItem("",MainMIDlet.getString(70)+MainMIDlet.getString(88)));
				else
					append(new ChoiceGroup(MainMIDlet.getString(70),Choice.EXCLUSIVE,items,null));
				addCommand(refreshCommand);
				// prev and next appear only when there is more than one page; accept and reload
				// only when the list has entries.
				if(pageCount>1)
				{	addCommand(prevCommand);
					addCommand(nextCommand);
				}
				if(items!=null && items.length>0)
				{	addCommand(acceptCommand);
					addCommand(reloadCommand);
				}
				addCommand(backCommand);
				break;
			case 70:
				if(isNew)
				{	setTitle(MainMIDlet.getString(63));
					isNew=false;
				}
				else
					setTitle(MainMIDlet.getString(69));
				if(items==null || items.length<=0)
					append(new StringItem("",MainMIDlet.getString(71)+MainMIDlet.getString(88)));
				else
					append(new ChoiceGroup(MainMIDlet.getString(71),Choice.EXCLUSIVE,items,null));
				addCommand(refreshCommand);
				if(pageCount>1)
				{	addCommand(prevCommand);
					addCommand(nextCommand);
				}
				if(items!=null && items.length>0)
					addCommand(joinCommand);
				addCommand(backCommand);
				break;
		}
		updating=false;
		state=st;
		ready=true;
	}
}
