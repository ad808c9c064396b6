/*
 * Runs an endless background loop over every live row of one dvrname in the local dvrsite table,
 * taking each row's IP and credentials. For each device it pings, and only if the average round
 * trip is at most 1000 ms it logs in over HTTP to read disk status, save one snapshot from each of
 * three channels, and fetch the newest recording-start log entry. The disk and log replies go to a
 * text file that is scanned line by line for a few tag values. Each snapshot goes through
 * image2text to decide whether that camera shows a no-video banner. The results update the
 * matching ip row of a remote health table, with fewer columns when the ping or the login fails.
 */
package torbenex;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.codec.binary.Base64;

public class Axis_dvr {

	/**
	 * Starts the polling thread and returns at once; args are not read, and the thread is not a
	 * daemon, so it keeps the JVM running.
	 */
	public static void main(String[] args) 
	{

new Thread() {
    public void run() {
   	 try
		{

   	 // Loads the MySQL JDBC driver once; if that fails the outer catch prints the message and the
   	 // thread ends before any polling.
   	 Class.forName("com.mysql.jdbc.Driver").newInstance();
   	 String atmid="",ip="";
   	 	int round=0;
   	 // Polls forever with no pause between passes; each pass opens a fresh local connection,
   	 // closed by try-with-resources, and re-reads the device list, so rows switched to live or
   	 // back take effect on the next pass; any exception in a pass is printed by the catch at the
   	 // end and the loop goes on.
   	 while(true)
   	 {
   		 try (Connection con_local=DriverManager.getConnection("jdbc:mysql://"+System.getProperty("esurv.host","192.168.0.10")+"/esurv?user=esurv&password=<password>")) {

   		 	Statement stmt_local=con_local.createStatement();
   		 	
   		 	// getString(1) to getString(4) below read the columns by position, so the select order
   		 	// dvrip, atmid, username, password must be kept.
   		 	ResultSet rs=stmt_local.executeQuery("SELECT dvrip,atmid,username,password  FROM `dvrsite` WHERE `dvrname`='hikvision' AND `live`='Y'");
   		 	while(rs.next())
   		 	{
   		 		// Each row has its own try, so one device's failure is printed as a connection
   		 		// error and the next row is still polled.
   		 		try
   		 		{
   		  			 atmid=rs.getString(2);
   		  			ip=rs.getString(1);
   		 		
   		 		String user=rs.getString(3);
   		 		String pwd=rs.getString(4);
   		 		 		
   		 		// All health values start empty and are filled only on the successful path; the
   		 		// remote update chooses which of them to send from status and flag.
   		 		String cam1="",cam2="",cam3="",hddstatus="",capacity="",freespace="",StartDateTime="";
   		 		// flag stays 1 until the disk request returns a body, then becomes 0; it gates the
   		 		// snapshot, log and OCR steps and is stored as login_status.
   		 		int flag=1;
   		 		//IP Validation with Ping
   		 		 String latency="";
   		 		 int latency_value=0;
               try {
               // The array form hands the trimmed IP to ping as one argument with no shell
               // parsing; no count option is given, so the read loop below runs until ping exits
               // and closes its output.
               String[] command = {"ping", ip.trim()};
               Process p = Runtime.getRuntime().exec(command);
               
               BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
               StringBuilder log=new StringBuilder();
               String line;
               while ((line = bufferedReader.readLine()) != null)
               {
               	log.append(line+"\n");
               	// For a summary line such as 'Average = 12ms', the text starting 9 characters
               	// after the start of 'Average' is ' 12ms', trimmed to '12ms', and the digits
               	// before 'ms' give latency_value 12; if no line matches, latency stays empty.
               	if(line.indexOf("Average")!=-1)
               	{
               		latency=line.substring(line.indexOf("Average")+9).trim();
               		latency_value=Integer.parseInt(latency.substring(0,latency.indexOf("ms")));
               	}
               }
               System.out.println(log.toString());
               System.out.println(latency+" : "+latency_value);
           } catch (Exception e) {
          	 System.out.println(e.getMessage());
           }
   		
    // Both checks are needed: with no average found latency is empty and latency_value stays 0,
    // which on its own would pass the 1000 ms limit.
    if(!latency.equals("") && latency_value<=1000)
    {
   	 // The default Authenticator is process-wide, so it is replaced for each device and answers
   	 // any auth challenge with this row's credentials; the Basic header built below is also sent
   	 // up front on every request.
   	 Authenticator.setDefault (new Authenticator() {
	         protected PasswordAuthentication getPasswordAuthentication() {
	             return new PasswordAuthentication(user,pwd.toCharArray());
	         }
	     });
	 
      String webPage = "http://"+ip+"/ISAPI/ContentMgmt/Storage/hdd";
      String authString = user + ":" + pwd;
      // The header value is base64 of 'user:pwd', with the bytes taken in the platform default
      // charset.
      byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
      String authStringEnc = new String(authEncBytes);
      
      FileWriter fw=null;
       // axdvr.txt is relative to the working directory and is truncated for each device; it
       // receives the disk reply and then the log-search reply, and is read back for tag parsing.
       File f=new File("axdvr.txt");
	   fw=new FileWriter(f);
      try
      {
          URL url = new URL(webPage);
          URLConnection urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          InputStream is = urlConnection.getInputStream();
          InputStreamReader isr = new InputStreamReader(is);
          int numCharsRead;
          char[] charArray = new char[1024];
          StringBuffer sb = new StringBuffer();
         
          // read returns -1 at end of stream, so the > 0 test stops there; the whole reply is held
          // in memory before it is written.
          while ((numCharsRead = isr.read(charArray)) > 0) {
            sb.append(charArray, 0, numCharsRead);
          }
          String result = sb.toString();
          fw.write(result);
          // Getting here means the authenticated request succeeded, so the later steps are allowed
          // to run.
          flag=0;
          System.out.println("*** BEGIN ***");
          System.out.println(result);
          System.out.println("*** END ***");
         
      }
      catch(Exception ex){System.out.println(ex.getMessage());fw.close();}

      // Snapshots, log search, tag parsing and OCR all run only when the disk request succeeded.
      if(flag==0)
      {
      

    	 
          // Each channel picture is streamed to its own file in 2 KB chunks; if the request or the
          // copy fails, the file is deleted so no partial image is left.
          webPage = "http://"+ip+"/ISAPI/Streaming/channels/101/picture";
          URL url = new URL(webPage);
          URLConnection urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\aximg1.jpg"))
          {
          byte[] b = new byte[2048];
          int length;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\aximg1.jpg").delete();}
          
          
          // Second channel picture, with the same streaming and cleanup, into aximg2.jpg.
          webPage = "http://"+ip+"/ISAPI/Streaming/channels/201/picture";
          url = new URL(webPage);
          urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\aximg2.jpg"))
          {
          byte[] b = new byte[2048];
          int length=0;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\aximg2.jpg").delete();}
          
         // Third channel picture, with the same streaming and cleanup, into aximg3.jpg.
         webPage = "http://"+ip+"/ISAPI/Streaming/channels/301/picture";
          url = new URL(webPage);
          urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\aximg3.jpg"))
          {
          byte[] b = new byte[2048];
          int length=0;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\aximg3.jpg").delete();}
          
          //Recording log search over the last 100 days
          Instant now=Instant.now().truncatedTo(ChronoUnit.SECONDS);
          // now is truncated to whole seconds so its ISO-8601 text has no fraction; the search
          // window runs from 100 days before now up to now.
          webPage="http://"+ip+"/ISAPI/ContentMgmt/logSearch";
          // The body is a single form field named CMSearchDescription whose value is the raw XML,
          // asking for at most one entry of the given metaId within that window.
          String POST_PARAMS ="CMSearchDescription=<?xml version='1.0' encoding='UTF-8'?>\n"
          		+ "<CMSearchDescription version='1.0' xmlns='http://www.isapi.org/ver20/XMLSchema'>\n"
          		+ "    <searchID>{812F04E0-4089-11A3-9A0C-0305E82C2906}</searchID>\n"
          		+ "    <timeSpanList>\n"
          		+ "        <timeSpan>\n"
          		+ "            <startTime>"+now.minus(100, ChronoUnit.DAYS)+"</startTime>\n"
          		+ "            <endTime>"+now+"</endTime>\n"
          		+ "        </timeSpan>\n"
          		+ "    </timeSpanList>\n"
          		+ "    <metaId>log.hikvision.com/Infomation/startRec</metaId>\n"
          		+ "    <searchResultPostion>20</searchResultPostion>\n"
          		+ "    <maxResults>1</maxResults>\n"
          		+ "</CMSearchDescription>";
          String result="";
          try
          {
          url = new URL(webPage);
          urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          // Enabling output makes URLConnection send a POST; the body has to be written and closed
          // before getInputStream reads the reply.
          urlConnection.setDoOutput(true);
          OutputStream os1 = urlConnection.getOutputStream();
          os1.write(POST_PARAMS.getBytes());
          os1.flush();
          os1.close();
          InputStream is=urlConnection.getInputStream();
          
          InputStreamReader isr = new InputStreamReader(is);
          int numCharsRead;
          char[] charArray = new char[1024];
          StringBuffer sb = new StringBuffer();
         
          while ((numCharsRead = isr.read(charArray)) > 0) {
            sb.append(charArray, 0, numCharsRead);
          }
          result = sb.toString();
          }
          catch(Exception ex){System.out.println(ex.getMessage());}
          // If the search failed, result is still empty and only the disk reply stays in the file;
          // closing the writer here flushes everything before the file is read back.
          fw.write(result);
          fw.close();
          System.out.println("*** BEGIN ***");
          System.out.println(result);
          System.out.println("*** END ***");
          
          //Reading Content of File
          FileReader fr=new FileReader(f);
          BufferedReader br=new BufferedReader(fr);
          String data=null;
          // Parsing is plain text: the tags are tested in this order, only the first matching tag
          // on a line is taken, and a later line with the same tag overwrites the earlier value;
          // an opening tag without its closing tag on the same line makes substring throw, which
          // ends this row in the per-row catch.
          while((data=br.readLine())!=null)
          {
        	  if(data.indexOf("<status>")!=-1)
        	  {
        		  System.out.println(data);
            	  // 8 is the length of '<status>', so the slice starts just after the tag; the 10,
            	  // 11 and 15 below are the lengths of the other opening tags in the same way.
            	  int startIndex=data.indexOf("<status>")+8;
            	  int endIndex=data.indexOf("</status>");
            	  System.out.println(startIndex+" - "+endIndex);
            	  hddstatus=data.substring(startIndex, endIndex);
            	  System.out.println("Status="+hddstatus);
        	  }
        	  else if(data.indexOf("<capacity>")!=-1)
        	  {
        		  int startIndex=data.indexOf("<capacity>")+10;
            	  int endIndex=data.indexOf("</capacity>");
            	  capacity=data.substring(startIndex, endIndex);
            	  System.out.println("capacity="+capacity);
            	  
        	  }
        	  else if(data.indexOf("<freeSpace>")!=-1)
        	  {
        		  int startIndex=data.indexOf("<freeSpace>")+11;
            	  int endIndex=data.indexOf("</freeSpace>");
            	  freespace=data.substring(startIndex, endIndex);
            	  System.out.println("freeSpace="+freespace);
            	 
        	  }
        	  else if(data.indexOf("<StartDateTime>")!=-1)
        	  {
        		  int startIndex=data.indexOf("<StartDateTime>")+15;
            	  int endIndex=data.indexOf("</StartDateTime>");
            	  StartDateTime=data.substring(startIndex, endIndex);
            	  System.out.println("StartDateTime="+StartDateTime);
        	  }
          }
          br.close();
          
          
          //Image2Text
       
          
        	  int x = image2text("D:\\aximg1.jpg");
           	 int y = image2text("D:\\aximg2.jpg");
           	 int z = image2text("D:\\aximg3.jpg");
        	  
      	 // x, y and z come from image2text: 0 means no no-video text was read from that snapshot
      	 // and is recorded as working, while 1, which also covers an OCR error, gives not working.
      	 if(x==0)
      	 {
      		 cam1="working";
      		 System.out.println("Camera1 is OK");
      		
   			  
      	 }
      	 else
      	 {
      		 cam1="not working";
      		System.out.println("Camera1 not working");
      				  
      	 }
      	 if(y==0)
      	 {
      		 cam2="working";
      		 System.out.println("Camera2 is OK");
      		
   			  
      	 }
      	 else
      	 {
      		 cam2="not working";
      		System.out.println("Camera2 not working");
      				  
      	 }
      	 if(z==0)
      	 {
      		 cam3="working";
      		 System.out.println("Camera3 is OK");
      		
   			  
      	 }
      	 else
      	 {
      		 cam3="not working";
      		System.out.println("Camera3 not working");
      				  
      	 }
      }
     
      }
  //Update Remote database
   	 try (Connection connr=DriverManager.getConnection("jdbc:mysql://"+System.getProperty("health.host","203.0.113.10")+":3306/health_web?user=health_user&password=<password>"))
   	 {
  	  // A new connection to the remote health database is opened and closed for each row; status
  	  // repeats the ping test, so it is 1 exactly when an average of at most 1000 ms was parsed.
  	  int status=0;
  		 if(!latency.equals("") && latency_value<=1000)
         {
       	  status=1;
           
         }
        
         
         // cdate and last_communication both get the local clock time in this pattern.
         SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date d = new Date();
         String strDate = sdfDate.format(d);
       
         String sql;
         String[] params;
         // Three update shapes, all keyed on ip: reachable and logged in writes every health
         // column; reachable with a failed login writes only the time, status and login_status
         // '1'; unreachable writes the time, status 0 and latency, which is empty when no average
         // was parsed; if no row has that ip nothing changes.
         if(status==1 && flag==0)
         {
       	 sql="update axisdvr_health set cdate=?,status=?,last_communication=?,cam1=?,cam2=?,cam3=?,hdd=?,latency=?,capacity=?,freespace=?,recording_from=?,login_status=? where ip=?";
       	 params=new String[]{strDate,String.valueOf(status),strDate,cam1,cam2,cam3,hddstatus,latency,capacity,freespace,StartDateTime,String.valueOf(flag),ip};
         }
       else if(status==1 && flag==1)
         {
       	 sql="update axisdvr_health set cdate=?,status=?,login_status=? where ip=?";
       	 params=new String[]{strDate,String.valueOf(status),String.valueOf(flag),ip};
         }
       else
       {
     	  sql="update axisdvr_health set cdate=?,status=?,latency=? where ip=?";
     	  params=new String[]{strDate,String.valueOf(status),latency,ip};
       }
         PreparedStatement stmtr=connr.prepareStatement(sql);
         // Every value is bound as a string in array order, and JDBC parameter indexes start at 1,
         // hence i+1.
         for(int i=0;i<params.length;i++)
        	 stmtr.setString(i+1, params[i]);
         stmtr.executeUpdate();
        
        

       
   	   }
       catch(Exception ec)
       {
       	
       	// A remote failure is only printed; this device is checked again on the next pass.
       	System.out.println("Remote Update Error:"+ec.getMessage());
       }
   	 	}
   	 		catch(Exception ec)
   	        {
   	       	
   	       	System.out.println("Connection error:"+ec.getMessage());
   	        }

		}
   		 
   	// Reached only when the row loop ends normally; the local connection is closed by the
   	// try-with-resources either way.
   	rs.close();

   	      }catch(Exception ex){System.out.println(ex.getMessage());}
    }
		}
   	 catch(Exception ex)
   	 {
   		 System.out.println(ex.getMessage());
   		 // Only the driver setup can land here, since each pass has its own catch; returning ends
   		 // the polling thread.
   		 return;
   	 }
    }
  }.start();


}

/**
 * Runs OCR on just the 350x100 region whose top-left corner is at (180, 250), with language data
 * from tessdata under the working directory, and a new Tesseract per call. Returns 1 if the text
 * contains 'NO VIDEO' in any of four spellings where the O may be read as 0 or split from the N,
 * or if Tesseract throws; otherwise 0.
 */
static int image2text(String imgfile)
{
	Tesseract tesseract = new Tesseract();
	try {
		 tesseract.setDatapath(".\\tessdata");

		 Rectangle rect = new Rectangle(180,250, 350, 100);
            String text = tesseract.doOCR(new File(imgfile),rect);
            System.out.print(text);
            if(text.contains("N 0 VIDEO") || text.contains("N O VIDEO") || text.contains("NO VIDEO") || text.contains("N0 VIDEO"))
            return 1;
        } catch (TesseractException e) {
            e.printStackTrace();
            return 1;
        }
	return 0;
}

}
