/*
 * Holds the game's shared static state: fonts, a clock-seeded random source, text tables indexed
 * by language, sound file names paired with MIME types, and a fixed-layout byte array of saved
 * settings and best times. load fills saveData from the first record of the record store, or
 * resets its header when the store is empty or cannot be read; save replaces the whole store with
 * the current array. Reads and writes go through big-endian int and byte helpers at the offsets
 * declared below, and insertHighScore keeps each track's three best times in ascending order with
 * zero as an empty slot. load has to run before any accessor, because saveData starts null.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GameData 
{
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        
    /**
     * Seeded from the clock, so each run gives a different sequence; nextRandom masks what it
     * returns.
     */
    public static Random random = new Random(System.currentTimeMillis());
	
    /**
     * Save layout: six header bytes at 0..5 that isUnlocked reads once per game index, then one
     * byte each for score, track, time, sound, vibrator and language at 6..11, and best times from
     * 12.
     */
    public static short headerOffset = 0;
    public static short scoreOffset = (short)(headerOffset + 6);
    public static short trackOffset = (short)(scoreOffset + 1);
	public static short timeOffset = (short)(trackOffset + 1);
	public static short soundOffset = (short)(timeOffset + 1);
    public static short vibratorOffset = (short)(soundOffset + 1);
    public static short languageOffset = (short)(vibratorOffset + 1);
    public static short bestTimesOffset = (short)(languageOffset + 1);
    /**
     * Best times take 48 * 3 = 144 bytes, room for 36 four-byte ints at three per game, so
     * dataSize is 12 + 144 = 156.
     */
    public static short dataSize = (short)(bestTimesOffset + 48 * 3);

    /**
     * Null until load allocates it with dataSize bytes; every accessor below indexes it directly.
     */
    public static byte[] saveData;

    /**
     * Array position is the image number noted beside each name; null marks a number with no name.
     */
    public static final String[] imageNames = {
        "race1", // 0
        "race2", // 1
        "race3", // 2
        null,    // 3
        null,    // 4
        null,    // 5
        null,    // 6
        "Back02", // 7
        "Back01", // 8
        "Cockpit_hands01", // 9
        null, // 10
        null, // 11
        "Cockpit_cleaner01", // 12
        "Menu08", // 13
		"Casque", // 14
        "Menu06", // 15
        "Cockpit_down01", // 16
        "Menu07", // 17
        "terre_eau",  // 18
        "terre_boue", // 19
        "terre", // 20
        "ice_eau", // 21
        "ice_boue", // 22
        "ice", // 23
        "Back3_1", // 24
        "Back2_1", // 25
        "Back1_1", // 26
        "Cockpit_left01", // 27
        null, // 28
        null, // 29
        null, // 30
        null, // 31
        null, // 32
        "Java", // 33
        "Lauriers", // 34
        null,  // 35
        null, // 36
        "Cockpit_up01", // 37
        null, // 38
        null, // 39
		"RockOut03", // 40
		"RockOut02", // 41
		"RockOut01", // 42
        "GrassOut02", // 43
		"GrassOut01", // 44
        null, // 45
        null, // 46
        null, // 47
        null, // 48
        null, // 49
        null, // 50
      };
 
    
    /**
     * Every localized table below uses this language order as its outer index, so each of them has
     * to keep five entries in the same order; resetSave stores 0, the first entry.
     */
    public static final String[] languageNames = 
    { 
        "English", 
        "Français", 
        "Deutsch", 
        "Italiano", 
        "Español", 
    };
    
    
    public static final String[] stopLabels = 
    { 
        "to stop", 
        "pour éteindre", 
        "zum Stoppen", 
        "per interrompere", 
        "para parar", 
    };
    
    
    public static final String[] startLabels = 
    {
        "to start", 
        "pour activer", 
        "zum Starten", 
        "per avviare", 
        "para iniciar", 
    };
    
    
    /**
     * One row of eight menu labels per language, with the items in the same order in every row.
     */
    public static final String[][] menuItems =
    {
        {
            "Play", 
            "High scores", 
            "Help", 
            "Language", 
            "CreditZ", 
            "Sound", 
            "Vibrator", 
            "Quit"
        },
        {
            "Jouer", 
            "High scores", 
            "Aide", 
            "Langue", 
            "CreditZ", 
            "Son", 
            "Vibreur", 
            "Quitter"
        },
        {
            "Spielen", 
            "High scores", 
            "Hilfe", 
            "Sprache", 
            "CreditZ", 
            "Sound", 
            "Vibrator", 
            "Beenden"
        },
        {
            "Gioca", 
            "High scores", 
            "Aiuto", 
            "Lingua", 
            "Crediti", 
            "Audio", 
            "Vibratore", 
            "Esci"
        },
        {
            "Jugar", 
            "High scores", 
            "Ayuda", 
            "Idioma", 
            "Créditos", 
            "Sonido", 
            "Vibrador", 
            "Abandonar"
        },
    };

    
    /**
     * Indices 4 and 5 are the two Iceland tracks; resetSave leaves their header bytes at 0, so
     * isUnlocked reports them as locked.
     */
    public static final String[] trackNames = 
    {
        "Jungle 1", 
        "Jungle 2", 
        "Dryland 1", 
        "Dryland 2", 
        "Iceland 1", 
        "Iceland 2"
    };
    
    
    /**
     * Per language, three messages of three lines each.
     */
    public static final String[][][] welcomeTexts =
    {
        {
            {
                "Many envy", 
                "your mastery.", 
                ""
            },
            {
                "Welcome among", 
                "the best.", 
                ""
            },
            {
                "Nothing can", 
                "stop you.", 
                "",
            },
        },
        {
            {
                "Ta maîtrise fait", 
                "bien des jaloux.", 
                ""
            },
            {
                "Bienvenue parmi", 
                "les meilleurs.", 
                ""
            },
            {
                "Rien ne peut", 
                "t'arrêter.", 
                ""
            },
        },
        {
            {
                "Viele beneiden", 
                "Sie um Ihr Können.", 
                ""
            },
            {
                "Willkommen unter", 
                "den Besten.", 
                ""
            },
            {
                "Nichts kann", 
                "Sie aufhalten.", 
                ""
            },
        },
        {
            {
                "Sono in tanti a",
                "invidiare le",
                "tue capacità.", 
            },
            {
                "Benvenuto tra",
                "i migliori.",
                ""
            },
            {
                "Nulla può",
                "fermarti.",
                ""
            },
        },
        {
            {
                "Muchos tienen",
                "envidia de",
                "tu maestría."
            },
            {
                "Bienvenido entre",
                "los mejores.",
                ""
            },
            {
                "Nada puede",
                "pararte.",
                ""
            },
        },
    };
    

    /**
     * Per language, three messages; the number of lines in a message varies from two to three by
     * language, so a reader has to go by each inner array's length.
     */
    public static final String[][][] praiseTexts =
    {
        {
            {
                "You know you",
                "can do better.",
            },
            {
                "Better stay clear",
                "of the mud and ice",
            },
            {
                "Race on, improve",
                "your driving.",
            },
        },
        {
            {
                "Tu sais que tu",
                "peux mieux faire.",
            },
            {
                "Mieux vaut éviter",
                "la boue et la glace"
            },
            {
                "Fonce et améliore",
                "ta conduite.",
            },
        },
        {
            {
                "Sie wissen," + "dass",
                "Sie es besser können.",
            },
            {
                "Halten Sie sich",
                "besser von Schlamm",
                "und Eis fern"
            },
            {
                "Legen Sie los,",
                "verbessern Sie Ihre",
                "Fahrkünste.",
            },
        },
        {
            {
                "Sai bene di essere",
                "migliore degli altri.",
            },
            {
                "Farai meglio a",
                "stare alla larga da",
                "fango e ghiaccio"
            },
            {
                "Parti, migliora le",
                "tue capacità di guida.",
            },
        },
        {
            {
                "Sabes que puedes",
                "hacerlo mejor.",
            },
            {
                "Es mejor que te",
                "mantengas alejado",
                "del lodo y del hielo"
            },
            {
                "Empieza la carrera,",
                "mejora tu conducción.",
            },
        },
    };
    
    
    /**
     * Same shape as praiseTexts: per language, three messages of two or three lines.
     */
    public static final String[][][] tipTexts =
    { 
        {
            {
                "Keep your eyes",
                "on the road.",
            },
            {
                "Hold the wheel",
                "more tightly.",
            },
            {
                "Never give up",
                "and stay focused.",
            },
        },
        {
            {
                "Garde les yeux",
                "fixés sur la route.",
            },
            {
                "Tiens mieux",
                "ton volant.",
            },
            {
                "Tiens-bon et",
                "reste concentré.",
            },
        },
        {
            {
                "Gucken Sie",
                "auf die Straße.",
            },
            {
                "Halten Sie das",
                "Steuer fester.",
            },
            {
                "Geben Sie nie auf,",
                "und verfolgen",
                "Sie Ihr Ziel.",
            },
        },
        {
            {
                "Tieni d'occhio",
                "il percorso.",
            },
            {
                "Tieni forte",
                "il timone.",
            },
            {
                "Non ti arrendere e",
                "segui la tua meta.",
            },
        },
        {
            {
                "Mantén tus ojos",
                "en la carretera.",
            },
            {
                "Sujeta el volante",
                "con más fuerza.",
            },
            {
                "Nunca abandones",
                "y concéntrate.",
            },
        },
    };
    
    
    /**
     * Singular form; goldCupsTexts below holds the plural with the same shape, three lines per
     * language.
     */
    public static final String[][] goldCupTexts =
    {
        {
            "Gold Cup left",
            "to unlock Iceland!",
            "",
        },
        {
            "coupe à",
            "débloquer pour",
            "accéder à Iceland!",
        },
        {
            "Goldpokal fehlen,",
            "um Island",
            "zu befreien!",
        },
        {
            "Mancano x",
            "coppa d'oro per",
            "liberare l'Islanda!",
        },
        {
            "Copa de Oro",
            "para abrir Iceland!",
            "",
        },
    };
    

    public static final String[][] goldCupsTexts =
    {
        {
            "Gold Cups left",
            "to unlock Iceland!",
            "",
        },
        {
            "coupes à",
            "débloquer pour",
            "accéder à Iceland!",
        },
        {
            "Goldpokale fehlen,",
            "um Island",
            "zu befreien!",
        },
        {
            "Mancano x",
            "coppe d'oro per",
            "liberare l'Islanda!",
        },
        {
            "Copas de Oro",
            "para abrir Iceland!",
            "",
        },
    };
    
    
    public static final String[][] unlockTexts =
    {
        {
            "Congratulations!",
            "Iceland unlocked...",
            "",
        },
        {
            "Bravo !",
            "Iceland est débloqué.",
            "",
        },
        {
            "Glückwunsch!Island",
            " wurde befreit...",
              "",
        },
        {
            "Complimenti!",
            "...",
            "",
        },
        {
            "¡Felicidades! Iceland abierto...",
            "",
            "",
        },
    };
    
    
    /**
     * Three labels per language, in the same order in every language.
     */
    public static final String[][] rankTexts =
    { 
        {
            "rank:",
            "try it!",
            "unlock",
        },
        {
            "classement:",
            "essaie-le!",
            "à débloquer",
        },
        {
            "rang:",
            "spielen sie es",
            "befreien",
        },
        {
            "posto:",
            "provaci!",
            "liberare",
        },
        {
            "rango:",
            "¡intentalo!",
            "abierto",
        },
    };
    
    
    /**
     * Per language, nine messages in the same order in every language, each of two or three lines.
     */
    public static final String[][][] penaltyTexts = 
    {
        { 
            {
                "Keep away from",
                "the dark mud!",
                },
            {
                "Try to stay",
                "inside the bends.",
                },
            {
                "Beware of water,",
                "or you'll slip...",
            },
            {
                "Three penalties,",
                "and you're out!"
            },
            {
                "Move from here!",
                "We're too slow."
            },
            {
                "Bad weather :",
                "less grip."
            },
            {
                "Damn sun!",
                ""
            },
            {
                "Welcome to",
                "Edge Rally! ;=)"
            },
            {
                "",
                "......",
            },
        },
        { 
            {
                "Ne roule pas",
                "sur la boue.",
            },
            {
                "Evite de sortir",
                "des virages.",
            },
            {
                "L'eau risque de",
                "te faire déraper..."
            },
            {
                "Trois erreurs, et",
                "tu as perdu!"
            },
            {
                "Ne reste pas ici!",
                "Nous allons",
                "trop lentement."
            },
            {
                "Mauvais temps :",
                "moins d'adhérence."
            },
            {
                "Fichu soleil !",
                ""
            },
            {
                "Bienvenue à",
                "Edge Rally! ;=)"
            },
            {
                "",
                "......",
            },
        },
        { 
            {
                "Halten Sie sich",
                "von dunklem",
                "Schlamm fern!",
            },
            {
                "Versuchen Sie sich:",
                "in den Kurven",
                "zu halten.",
            },
            {
                "Halten Sie sich von,",
                "Wasser fern, oder sie",
                "werden schleudern.",
            },
            {
                "Drei Strafpunkte, und",
                "Sie sind draußen!",
            },
            {
                "Starten Sie hier!",
                "Wir sind zu langsam.",
            },
            {
                "Schlechtes Wetter:",
                "schlechte",
                "Bodenhaftung."
            },
            {
                "Verdammte Sonne!",
                ""
            },
            {
                "Willkommen bei",
                "Edge Rally! ;=)",
            },
            {
                "",
                "......",
            },
        },
        { 
            {
                "Stai alla larga",
                "dal fango scuro!"
            },
            {
                "Cerca di mantenere",
                "la rotta nelle curve.",
            },
            {
                "Fai attenzione",
                "all’acqua, puoi",
                "scivolare..."
            },
            {
                "Tre penalità,",
                "e sei fuori!"
            },
            {
                "Parti da qui!",
                "Siamo troppo lenti."
            },
            {
                "Tempo cattivo:",
                "minor aderenza",
                "al terreno."
            },
            {
                "Dannato sole!",
                ""
            },
            {
                "Benvenuto a",
                "Edge Rally! ;=)"
            },
            {
                "",
                "......",
            },
        },
        { 
            {
                "¡Manténte alejado",
                "del lodo oscuro!",
            },
            {
                "Intenta mantenerte",
                "dentro de las curvas."
            },
            {
                "Ten cuidado con el",
                "agua o derraparás."
            },
            {
                "¡Tres faltas",
                "y estás fuera.",
            },
            {
                "¡Muévete desde",
                "aquí! Vamos",
                "demasiado lento."
            },
            {
                "Mal tiempo:",
                "menor agarre."
            },
            {
                "¡Maldita sea!",
                ""
            },
            {
                "¡Bienvenido",
                "al Rally! ;=)",
            },
            {
                "",
                "......",
            },
        },
    };
    
    
    /**
     * quitPrompt1 and quitPrompt2 hold the two halves of one question, indexed by language.
     */
    public static final String[] quitPrompt1 =
    {
        "Do you want", 
        "Veux-tu", 
        "Möchten Sie das", 
        "Terminare",
        "¿Quieres",
    };
    
    
    public static final String[] quitPrompt2 =
    {
        "to quit?", 
        "arrêter?", 
        " Spiel beenden?", 
        "il gioco?",
        "abandonar?",
    };
    
    
    public static final String[] pauseTitles =
    {
        "Pause!",
        "Pause!",
        "Pause!",
        "Pausa!",
        "¡Pausa!",
    };
    
    
    public static final String[] pressPrefixes =
    {
        "Press ",
        "Appuie sur ",
        "Drücken Sie ",
        "Premi ",
        "Pulsa ",
    };
    
    
    public static final String[] yesLabels =
    {
        "Yes",
        "Oui",
        "Ja",
        "Sì",
        "Sí",
    };
    
    
    public static final String[] noLabels =
    {
        "No",
        "Non",
        "Nein",
        "No",
        "No",
    };
    
    public static final String[] upLabels =
     {
        "Up",
        "Haut",
        "Oben",
        "Su",
        "Arriba",
    };
    
    
    public static final String[] downLabels =
    {
        "Down",
        "Bas",
        "Unten",
        "Giu'",
        "Abajo",
    };
    
    
    public static final String[] leftLabels =
    {
        "Left",
        "Gauche",
        "Links",
        "Sinistra",
        "Izquierda",
    };
    
    
    public static final String[] rightLabels =
    {
        "Right",
        "Droite",
        "Recht",
        "Destra",
        "Derecha",
    };
 
    
    public static final String[] fireLabels =
    {
        "Fire",
        "Tirer",
        "Schießen",
        "Spara",
        "Disparar",
    };
    
    
    public static final String[] memoryWarnings =
    { 
        "Free some memory!",
        "Libère de la mémoire!",
        "Sorgen Sie für mehr Speicherplatz!",
        "E' necessario maggior spazio di memoria!",
        "¡Libera algo de memoria!",
    };
    
    
    /**
     * Not initialized here, so it and helpText stay null until assigned.
     */
    public static int[] helpLineEnds;
    
    public static String helpText;
    
    
    /**
     * Each sound entry pairs a resource file name with its MIME type, name first.
     */
    public static final String[] unlockMidi = 
    {   
        "rally-circuit-debloque.mid",
        "audio/midi",
    };
    
  
    public static final String[] startMidi = 
	{   
        "rally-course-debut.mid",
        "audio/midi",
    };
    
    
    public static final String[] endMidi = 
	{    
        "rally-course-fin.mid",
        "audio/midi",
    };


    public static final String[] wonMidi = 
	{   
        "rally-course-gagnee.mid",
        "audio/midi",
    };
    
    
    public static final String[] lostMidi = 
	{   
        "rally-course-perdue.mid",
        "audio/midi",
    };

    
    public static final String[] themeMidi = 
	{   
        "rally-theme.mid",
        "audio/midi",
    };


	/**
	 * The AMR clips use the same name-then-type pair as the MIDI entries above.
	 */
	public static final String[] mudSound =  
	{    
        "rally-flaqueboue-122.amr",
        "audio/AMR",
	};
	
    
	public static final String[] waterSound =  
	{    
        "rally-flaqueeau-122.amr",
        "audio/AMR",
	};


    /**
     * Masking with 0x00FFFFFF clears the sign and top bits, giving 0..16777215, so callers' %
     * results are never negative; nextRandom() % 20, for example, lies in 0..19.
     */
    public static int nextRandom()
    {
        return random.nextInt() & 0x00FFFFFF;
    } // nextRandom()
  

    /**
     * Stores v big-endian in bytes offset..offset+3; each cast keeps only the low eight bits, so
     * the sign-extending >> changes nothing. Example: 0x01020304 gives 1, 2, 3, 4.
     */
    public static void writeInt(int v, byte[] bytes, int offset)
    {
        bytes[offset] = (byte)((v & 0xFF000000) >> 24);
        bytes[offset + 1] = (byte)((v & 0xFF0000) >> 16);
        bytes[offset + 2] = (byte)((v & 0xFF00) >> 8);
        bytes[offset + 3] = (byte)((v & 0xFF));
    } // writeInt()
    
    
    /**
     * Inverse of writeInt: each byte is masked with 0xFF before shifting to undo sign extension,
     * so bytes 0xFF, 0xFF, 0xFF, 0xFE read back as -2.
     */
    public static int readInt(byte[] bytes, int offset)
    {
        return (bytes[offset + 3] & 0xFF) | ((bytes[offset + 2] & 0xFF) << 8) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset] & 0xFF) << 24);
    } // readInt()
    
    
    /**
     * Unlocks games 0 to 3, locks games 4 and 5, and selects language 0; all other bytes, best
     * times included, keep whatever saveData already holds.
     */
    public static void resetSave()
    {
        GameData.saveData[GameData.headerOffset + 0] = 1;
        GameData.saveData[GameData.headerOffset + 1] = 1;
        GameData.saveData[GameData.headerOffset + 2] = 1;
        GameData.saveData[GameData.headerOffset + 3] = 1;
        GameData.saveData[GameData.headerOffset + 4] = 0;
        GameData.saveData[GameData.headerOffset + 5] = 0;

        GameData.saveData[GameData.languageOffset] = 0;
    } // resetSave()
	

    /**
     * Big-endian two-byte read with the same masking as readInt; the cast to short restores the
     * sign, so 0xFF, 0xFF gives -1.
     */
    public static short readShort(byte[] bytes, int offset)
    {
        return (short)((bytes[offset + 1] & 0xFF) | ((bytes[offset] & 0xFF) << 8));
    } // readShort()
    
    
    public static void load()
    {
        try
        {
            // Allocated once; a later call reuses and overwrites the same array.
            if (saveData == null) 
            {
				saveData = new byte[dataSize];
			}

            RecordStore rs;
            // Passing true creates the store if it is absent, so a first run reaches the
            // empty-store branch.
            rs = RecordStore.openRecordStore("EdgeRally records", true);

			if (rs.getNumRecords() == 0)
			{
				resetSave();
			}
			else
			{
            	// Only record 1 is read; save writes the whole array as that single record.
            	byte[] bytes = rs.getRecord(1);
            	
            	// A record whose length differs from dataSize is ignored and saveData stays as it
            	// was, which for a new array means all zeros with no header reset.
            	if (bytes != null && bytes.length == saveData.length) 
            	{
    	            for (int i = 0; i < saveData.length; i++)
    	            {
    	        	    saveData[i] = bytes[i];
    	            }
            	}
			}
			
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // On a store error the header and language are reset over the already allocated array.
            resetSave();
        }
    } // load()
    
    
    /**
     * Returns true only when the store existed and was removed; any RecordStoreException, a
     * missing store included, gives false.
     */
    public static boolean deleteSave()
    {
    	boolean deleted = false;
    	
    	try
    	{
			RecordStore.deleteRecordStore("EdgeRally records");
			deleted = true;
    	}
    	catch (RecordStoreException exception) {}
    	
    	return deleted;
	} // deleteSave()
	

    public static void save()
    {
        // Deleting first means the reopened store is normally empty, so addRecord creates record
        // 1; setRecord runs only when the store still holds records because the deletion did not
        // happen.
        deleteSave();

    	// Every RecordStoreException, a full store included, is caught and dropped, so the caller
    	// gets no sign that the data was not written.
    	try
    	{
			RecordStore rs;
			rs = RecordStore.openRecordStore("EdgeRally records", true);

			if (rs.getNumRecords() == 0)
        	{
            	rs.addRecord(saveData, 0, saveData.length);
        	}
			else
			{
				rs.setRecord(1, saveData, 0, saveData.length);
			}
			rs.closeRecordStore();
        }
        catch (RecordStoreFullException exception) { }
        catch (RecordStoreException exception) { }
	} // save()
	
    
    /**
     * Keeps only the low eight bits of value; 300 is stored as 44.
     */
    public static void writeByteAt(int value, int offset)
    {
        GameData.saveData[offset] = (byte)value; 
    } // writeByteAt()
    
    
    /**
     * Returns the signed byte, so a stored 200 reads back as -56.
     */
    public static byte readByte(int offset)
    {
        return GameData.saveData[offset]; 
    } // readByte()
    

   	public static void writeIntAt(int value, int offset)
    {
        GameData.writeInt(value, GameData.saveData, offset); 
   	} // writeIntAt()
    
    
    public static int readIntAt(int offset)
    {
        return GameData.readInt(GameData.saveData, offset); 
   	} // readIntAt()


    /**
     * Inserts a time into the current track's three best times, kept in ascending order with 0 as
     * an empty slot, and returns the slot it took, or 3 when it ranks below all three.
     */
    public static int insertHighScore(int score)
    {
        int index = 0;
        
        // Finds the first slot that is empty or holds a larger time; an equal time goes after the
        // existing one because the test is strict.
        while (index < 3)
       	{
       		int earlierScore = getScore(index, GameData.readByte(GameData.trackOffset));
       		if (earlierScore == 0 || earlierScore > score) 
            {
				break;
			}
       		index++;
        }
        
        // Shifts slots from index to 1 down by one, working from the bottom up so no value is read
        // after it has been overwritten; slot 2's old value is dropped. Example: [50, 70, 90] with
        // 60 gives index 1, slot 2 takes 70, then slot 1 gets 60, giving [50, 60, 70]. With index
        // 2 or 3 the loop does not run.
        for (int i = 1; i >= index; i--)
        {
        	// Slot i + 1 of the track stored at trackOffset: 4 bytes per time, 3 slots per track.
        	int offset = GameData.bestTimesOffset + (GameData.readByte(GameData.trackOffset) * 3 + i + 1) * 4;
        	GameData.writeIntAt(GameData.getScore(i, GameData.readByte(GameData.trackOffset)), offset);
        }
        
        // At index 3 nothing is written, so a time worse than three recorded ones leaves the table
        // unchanged.
        if (index < 3)
        {
           	GameData.writeIntAt(score, GameData.bestTimesOffset + (GameData.readByte(GameData.trackOffset) * 3 + index) * 4);
        }
        
        return index;
	} // insertHighScore()

	
	/**
	 * Offset is bestTimesOffset + (game * 3 + index) * 4; for game 2, slot 1 that is 12 + 7 * 4 =
	 * 40.
	 */
	public static int getScore(int index, int game)
    {
       	return GameData.readIntAt(GameData.bestTimesOffset + (game * 3 + index) * 4);
	} // getScore()


   	/**
   	 * A nonzero header byte means unlocked; the header has six bytes, one for each game index from
   	 * 0 to 5.
   	 */
   	public static boolean isUnlocked(int game)
    {
        return GameData.readByte(GameData.headerOffset + game) != 0;
   	} // isUnlocked()

    
	/**
	 * With midlet false, returns what RallyCanvas.readResource gives for "/o" at the index
	 * findResourceIndex finds for fileName; with midlet true, uses a record store named fileName
	 * as a cache, filling record 1 from fileName + ".bin" on first use and returning that record
	 * on later calls.
	 */
	public static byte[] loadRecord(String fileName, boolean midlet)
	{
    	byte[] record = null;

    	try
    	{
    		if (!midlet)
    		{
    			record = RallyCanvas.readResource("/o", RallyCanvas.findResourceIndex(fileName), midlet);
    		}
    		else
    		{
    			RecordStore recordStore;
    			recordStore = RecordStore.openRecordStore(fileName, true);
    			
    			if (recordStore.getNumRecords() == 0) 
    			{
        			record = RallyCanvas.readResource(fileName + ".bin", RallyCanvas.findResourceIndex(fileName), midlet);
        			// Copies the resource into the new store so that later calls read record 1
        			// instead.
        			recordStore.addRecord(record, 0, record.length);
    			}
        		else 
        		{
        			record = recordStore.getRecord(1);
        		}

				recordStore.closeRecordStore();
    		}
    	}
    	catch (RecordStoreException exception) { }
    	
		// Still null when a RecordStoreException was thrown before record was set.
		return record;
	} // loadRecord()
	
} // class GameData
