/*
 * Sends one text message on its own thread through the wireless messaging API. It reports 1 for
 * sent or 2 for failure to the listener that Dispatcher.instance returns for the configured
 * handler id. configure supplies the handler id, number and text, and startSend(0) starts the
 * thread.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Command implements Runnable
{
   private String number;

   private String message;

   private int handlerId;
   private int status;
   private boolean notifyOnSuccess;

   public SmsSender()
   {
      number = "";
      message = "";
      notifyOnSuccess = true;
   }

   /**
    * Arguments are taken only when exactly three are given, otherwise earlier values stay; always
    * returns true.
    */
   public final boolean configure(Object args[])
   {
      if (args != null && args.length == 3)
      {
         handlerId = ((Integer)args[0]).intValue();
         number = (String)args[1];
         message = (String)args[2];
      }

      setState((byte) 0);

      return true;

   }

   public final void reset()
   {
   }

   public final void startSend(byte id)
   {
      switch (id)
      {
         case 0:
            Thread thread = new Thread(this);
            thread.start();

            break;

         default:
            break;
      }
   }

   public final void run()
   {
      MessageConnection conn = null;
      TextMessage msg = null;

      String recipient = number;
      String messageBody = message;

      recipient = "sms://" + recipient;

      try
      {
         conn = ((MessageConnection) (Connector.open(recipient)));
         MessageConnection outbound = conn;

         msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
         msg.setPayloadText(messageBody);

         // A message needing zero segments is reported as a failure after a two-second pause.
         if (outbound.numberOfSegments(msg) == 0)
         {
            try
            {
               Thread.sleep(2000L);
            }
            catch (InterruptedException ex) { }
            throw new Exception("numberOfSegments = 0");
         }

         outbound.send(msg);
         status = 1;

         // Failures are always reported, successes only while notifyOnSuccess is set, which the
         // constructor does.
         if (notifyOnSuccess)
         {
            Dispatcher.instance.getListener(handlerId).onResult(status);
         }
      }
      catch (Exception e)
      {
         status = 2;
         Dispatcher.instance.getListener(handlerId).onResult(status);
      } finally {
	 // The connection is closed whether or not sending succeeded, and errors from closing are
	 // ignored.
	 try
	 { 
	 	if (conn != null) conn.close();
	 } catch (Exception conndrop) { }
      }
   }

   public final boolean canRetry()
   {
      return false;
   }
}
