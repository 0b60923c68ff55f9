/*
 * Keeps a player's login state in record 1 of the "authdata" record store as colon-separated text,
 * and starts high-score network requests on a RequestThread. The login state is a player id, a
 * password and a name. The constructor reads two app properties and the host's language code,
 * clearing the static ready flag if any is missing, then loads the stored record. The send methods
 * return -1 while a request runs, and send a login request instead when no login is stored. Static
 * helpers let package code install a response queue, apply it with processQueue and end the busy
 * state with clearBusy.
 */
import javax.microedition.rms.RecordStore;

public final class AuthRecord {

   public static boolean isAvailable() {
      return ready;
   }

   private AppState host;

   private Request queue[];

   /**
    * Set by startRequest and cleared only by clearBusy; while set, submitScore, requestFriendScores,
    * requestScores and requestLogin return -1 without sending anything.
    */
   private boolean busy;

   private String hiscoreUrl;

   private String tableName;

   private String languageCode;

   /**
    * -1 marks that no login is stored, as loadRecord sets for an empty store and saveRecord(true)
    * writes; a login reply in processQueue overwrites it.
    */
   private int playerId;

   private String password, playerName;

   /**
    * Static, so every instance shares the last list built by processQueue; it stays null until one
    * arrives.
    */
   private static ScoreEntry[] scores = null;

   private static boolean ready = false;

   /**
    * ready is set true first so each construction checks again; any one missing property or token
    * leaves it false, but the stored record is still loaded.
    */
   AuthRecord(AppState client) {
      host = client;
      ready = true;

      hiscoreUrl = AppState.getProperty("NAMCO-HISCORE-HTML");
      if (hiscoreUrl == null) ready = false;

      tableName = AppState.getProperty("High-Scores-Table");
      if (tableName == null) ready = false;

      languageCode = host.getLanguageCode();
      if (languageCode == null) ready = false;

      loadRecord();
   }

   public final boolean isBusy() {
      return busy;
   }

   public final void setPlayerName(String n) {
      playerName = n;
      // The name is written to the store at once, so it survives a restart even if cancel
      // is never called.
      saveRecord(false);
   }

   public final String getPlayerName() {
      return playerName;
   }

   public final String getPlayerCode() {
      return password;
   }

   public final void register() {
      // Values below 1 include the -1 no-login marker, so a login request goes out instead and the
      // caller has to ask again after it completes.
      if (busy) return;

      if (playerId < 1) {
         requestLogin();
         return;
      }

      Request req = new Request();

      req.type = 4;

      req.data = new Object[] {tableName, new Integer(1)};

      startRequest(req);
   }

   /**
    * Returns 0 when the request was started, and -1 when busy or when a login request was sent in
    * its place.
    */
   public final int submitScore(int time, String key, String extra) {
      if (busy) return -1;

      if (playerId == -1) {
         requestLogin();
         return -1;
      }

      // The sixth item joins player id, time and name without separators: player id 42, time 7 and name
      // "AB" give "427AB".
      Request req = new Request(AuthRecord.SUBMIT_SCORE,
                                new Object[] { tableName, key, new Integer(playerId), playerName, new Integer(time), "" + Integer.toString(playerId) + Integer.toString(time) + playerName, extra, new Integer(3)});

      startRequest(req);
      return 0;
   }

   public final int requestFriendScores(String keyPattern, String extra) {
      if (busy) return -1;

      if (playerId == -1) {
         requestLogin();
         return -1;
      }

      Request req = new Request(AuthRecord.LIST_FRIEND_SCORES,
                                new Object[] { tableName, keyPattern, new Integer(8), extra, new Integer(playerId) });
      startRequest(req);
      return 0;
   }

   public final int requestScores(int level, String keyPattern, String namePattern, int bestPerPlayer, int count) {
      if (busy) return -1;

      if (playerId == -1) {
         requestLogin();
         return -1;
      }

      Request req = new Request(AuthRecord.LIST_SCORES,
                                new Object[] { tableName, keyPattern, new Integer(1), namePattern, new Integer(bestPerPlayer), new Integer(count)} );

      startRequest(req);
      return 0;
   }

   public final synchronized ScoreEntry[] getEntries() {
      return scores;
   }

   // waits up to 100 x 200 ms for a running request, then saves the record
   public final synchronized void cancel() {
      int tries = 100;
      while (busy && tries-- > 0) {
         try {
            wait(200L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }
      // The record is saved even when the wait ran out with a request still in progress.
      saveRecord(false);
   }

   /**
    * Walks the queue from the last entry to the first and skips entries that are neither login nor
    * score-list replies. Returns false at the first entry whose payload has the wrong type,
    * leaving entries already handled applied, and true otherwise.
    */
   static boolean processQueue(AuthRecord rec) {
      int i = rec.queue.length;
      int j;

      while (i-- > 0) {
         switch (rec.queue[i].type) {
            case AuthRecord.LOG_IN: {
               if (rec.queue[i].data[0] instanceof Integer) {
                  // A login reply carries the new player id at data[0] and the password at
                  // data[1].
                  rec.playerId =  ((Integer)rec.queue[i].data[0]).intValue();
                  rec.password = ((String)rec.queue[i].data[1]);
               } else {
                  return false;
               }
            }
            break;
            case AuthRecord.SUBMIT_SCORE: {
                 if (rec.queue[i].data[0] instanceof Object[]) {
                    Object[] list = (Object[])rec.queue[i].data[0];
                    int curr = 0;
                    int numScores;

                    ((Integer)list[0]).intValue();
                    // list[1] is the entry count and entries start at index 2; a count of 2 uses
                    // indices 2 to 7.
                    numScores = ((Integer)list[1]).intValue();

                    // The old list is released and a collection requested so it can be reclaimed
                    // before the new array is allocated.
                    if (AuthRecord.scores != null) {
                       AuthRecord.scores = null;
                       System.gc();
                    }
                    AuthRecord.scores = new ScoreEntry[numScores];
                    j = 2;

                    // each entry is stored as three consecutive values
                    while (curr < numScores) {
                       AuthRecord.scores[curr++] = new ScoreEntry(
                          ((Integer)list[j++]).intValue(),
                          (String)list[j++],
                          ((Integer)list[j++]).intValue());
                    }
                 } else {
                    return false;
                 }
              }
              break;
              default: {
                 break;
              }
          }
      }
      return true;
   }

   private void startRequest(Request request) {
      // busy is set before the thread starts, so isBusy already reports true when a send method
      // returns 0.
      busy = true;
      new RequestThread(this, request).start();
   }

   private int requestLogin() {
      if (busy) return -1;

      // A login sends the table name and the language code read in the constructor.
      Request request = new Request(AuthRecord.LOG_IN,
                                    new Object[] {tableName, languageCode}); 

      startRequest(request);
      return 0;
   }

   /**
    * Returns 0 when the store cannot be opened, leaving the fields at their defaults; a record
    * without two colons makes parsing throw and returns -1.
    */
   private int loadRecord() {
      RecordStore recStore = null;

      try {
         recStore = RecordStore.openRecordStore("authdata", true);
      } catch (Throwable ex) {
         recStore = null;
      }

      if (recStore == null) {
         return 0;
      }

      try {
         if (recStore.getNumRecords() > 0) {
            byte[] record = null;

            if ((record = recStore.getRecord(1)) != null) {
               String stringRecord;

               stringRecord = new String(record);
               // Trimming also strips trailing spaces from the name, so the ten-space default
               // name, saved as "-1::" plus spaces, loads back as an empty name.
               stringRecord = stringRecord.trim();

               // record layout: playerId:password:name
               int firstColon = stringRecord.indexOf(":");
               playerId = Integer.parseInt(stringRecord.substring(0, firstColon));

               // Only the first two colons split fields, so the name may contain colons but the
               // password may not: "12:pw:a:b" gives player id 12, password "pw" and name "a:b".
               int secondColon = stringRecord.indexOf(":", firstColon + 1);
               password = stringRecord.substring(firstColon + 1, secondColon);

               playerName = stringRecord.substring(secondColon + 1, stringRecord.length());
            }
         } else {
            playerName = "          ";

            playerId = -1;
            password = "";
         }

         recStore.closeRecordStore();
      } catch (Throwable ex) {
         return -1;
      }

      return 0;
   }

   /**
    * Returns -1 if the store cannot be opened and -2 if closing fails; errors while writing are
    * ignored and still give 0.
    */
   public final int saveRecord(boolean noRecord) {
      boolean exists = true;
      RecordStore recStore = null;

      try {
         recStore = RecordStore.openRecordStore("authdata", true);
      } catch (Throwable ex) {
         return -1;
      }

      if (noRecord) {
         playerName = "          ";
         playerId = -1;
         password = "";
      }

      if (recStore != null) {
         try {
            // Reading record 1 is the existence test; if it throws, the text is added as a new
            // record instead of overwriting.
            recStore.getRecord(1);
         } catch (Throwable ex) {
            exists = false;
         }

         // With the defaults set by noRecord this is "-1::" followed by ten spaces.
         String data = Integer.toString(playerId) + ":" + password + ":" + playerName;

         try {
            if (exists) {
               recStore.setRecord(1, data.getBytes(), 0, data.getBytes().length);
            } else {
               recStore.addRecord(data.getBytes(), 0, data.getBytes().length);
            }
         } catch (Throwable ex) {
         }

         try {
            recStore.closeRecordStore();
         } catch (Throwable ex) {
            return -2;
         }
      }

      return 0;
   }

   private static final byte LOG_IN = 0;

   private static final byte SUBMIT_SCORE = 1;

   private static final byte LIST_SCORES = 2;

   private static final byte LIST_FRIEND_SCORES = 5;

   static String getHiscoreUrl(AuthRecord a) {
      return a.hiscoreUrl;
   }

   static AppState getClient(AuthRecord a) {
      return a.host;
   }

   /**
    * Always returns false.
    */
   static boolean clearBusy(AuthRecord a) {
      a.busy = false;
      return false;
   }

   static Request[] setQueue(AuthRecord a, Request q[]) {
      a.queue = q;
      return q;
   }

}
