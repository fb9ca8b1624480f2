/*
 * Loads sound resources into Players keyed by file name and plays, loops or stops them by that
 * name; loadClip must run before playLooped or stopClip can find a clip. Each Player's remaining
 * repeat count lives in loopCounts, set by playLooped and used up by playerUpdate, which this
 * class receives as listener of each Player it creates. currentPlayer points to the Player last
 * loaded or addressed.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener
{
	private Hashtable playersByName;
	private Vector clips;
	/**
	 * Remaining repeats per Player: -1 loops forever and 0 plays no more.
	 */
	private Hashtable loopCounts;
	public Player currentPlayer;
	
	SoundManager()
	{
		this.playersByName = new Hashtable();
		clips = new Vector();
		this.loopCounts = new Hashtable();
	}
	
	public void loadClip(String file, String extension)
	{
		Player player = createPlayer(file, extension);
		if (player == null) return; // the device cannot play this format: the clip stays silent
		currentPlayer = player;
    this.playersByName.put(file, currentPlayer);
	  this.clips.addElement(file);
		Integer count = new Integer(0);
		this.loopCounts.put(currentPlayer, count);		
	}
	
	public void playerUpdate(Player player, String state, Object data)
	{
		try
		{
      if (state.equals(PlayerListener.END_OF_MEDIA))
      {
        // Controlando o repeat
        // Verificar se tem loop				
        Integer count = (Integer) this.loopCounts.get(player);

        player.stop();
        player.deallocate();
        
        // Example: playLooped with 2 restarts twice (2 to 1, then 1 to 0), so the clip sounds
        // three times; -1 is never decremented.
        if (count.intValue() > 0 || count.intValue() == -1)
        {
          if(count.intValue() > 0) count = new Integer(count.intValue() - 1);
          this.loopCounts.put(player, count);
          player.start();
        }	
      }	
  	}
		catch(Exception ex)
		{
		}		
	}
	
	public void playLooped(String file, int number)
	{
    // Tocar em loop
		if (this.playersByName.containsKey(file))
    {    
      currentPlayer = (Player) this.playersByName.get(file);
      
      if (currentPlayer != null)
      {
  			try
  			{
          // A clip that is already running keeps its current repeat count.
          if (currentPlayer.getState() == Player.STARTED) return;

          Integer count = new Integer(number);
          this.loopCounts.put(currentPlayer, count);

          currentPlayer.start();						
  			}
  			catch(Exception ex)
  			{
  			}			
      }
    }
	}

	public void stopClip(String file)
	{
    // Parar de tocar
		if (this.playersByName.containsKey(file))
    {
      currentPlayer = (Player) this.playersByName.get(file);
      
      if (currentPlayer != null)
      {
  			try
  			{
          currentPlayer.stop();
          // Deallocating after stop releases the player's resources until it is started again.
          currentPlayer.deallocate();
  			}
  			catch(Exception ex)
  			{
  			}
      }
    }
	}

	private Player createPlayer(String fileName, String type)
  {
		Player player = null;
		InputStream is = null;
		try
		{
			// The leading slash makes the name resolve from the root of the application's
			// resources.
			String file = "/" + fileName;
			is = RallyCanvas.instance.getClass().getResourceAsStream(file);
      DataInputStream dis = new DataInputStream(is);
      player = Manager.createPlayer(dis, type);
      // Returns a prefetched player to a lower state so it does not hold its resources before
      // playback.
      if (player.getState() == Player.PREFETCHED)
         player.deallocate();

			player.addPlayerListener(this); 
		}	
		catch(Exception ex)
		{
			// no player took the stream: close it
			if (player == null && is != null)
			{
				try { is.close(); } catch(Exception closeFailure) { }
			}
		}
		
		// Null when creation failed, and loadClip then leaves the clip out.
		return player;
	}
}
