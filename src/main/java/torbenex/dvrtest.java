/*
 * Runs the same device health check once for a single DVR without any database: the IP comes from
 * the dvr.ip system property, with a built-in default, and the credentials are fixed in the code.
 * It pings the device, and if the average is at most 1000 ms it logs in over HTTP on port 81,
 * reads disk status, saves three channel snapshots and queries the newest recording-start log
 * entry. It then scans the saved replies for a few tag values and passes each snapshot to
 * image2text. Results are only printed; the parsed values and camera states are not stored
 * anywhere.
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
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.codec.binary.Base64;

public class dvrtest{

	/**
	 * Single pass; any exception that escapes the inner steps is printed by the outer catch, and
	 * main returns.
	 */
	public static void main(String[] args) 
	{
		

	 try
		{

   		 		 		
   		 		String cam1="",cam2="",cam3="",hddstatus="",capacity="",freespace="",StartDateTime="";
   		 		
   		 		String ip=System.getProperty("dvr.ip","10.185.181.159");
   		 		
   		 		int flag=1;
   		 		//IP Validation with Ping
   		 		 String latency="";
   		 		 int latency_value=0;
               try {
               // Runtime.exec splits this single string on whitespace into the command and the IP
               // argument; no count is given, so the loop below reads until ping exits.
               String command = "ping "+ip;
               Process p = Runtime.getRuntime().exec(command);
               
               BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
               StringBuilder log=new StringBuilder();
               String line;
               while ((line = bufferedReader.readLine()) != null)
               {
               	log.append(line+"\n");
               	// For a line such as 'Average = 250ms', the text 9 characters past the start of
               	// 'Average' is ' 250ms', trimmed to '250ms', so latency_value becomes 250.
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
    
                // An empty latency means no summary line was parsed; latency_value is then 0, so
                // the string check is what rejects an unreachable device.
                if(!latency.equals("") && latency_value<=1000)
                {
    
                	String user="admin";
       		 		String pwd="<password>";
   		 		
   		 
   		 // Registers these fixed credentials as the JVM-wide answer to auth challenges; the Basic
   		 // header is also set on each request below.
   		 Authenticator.setDefault (new Authenticator() {
	         protected PasswordAuthentication getPasswordAuthentication() {
	             return new PasswordAuthentication(user, pwd.toCharArray());
	         }
	     });
	 
      // Every request in this method goes to port 81 of the device.
      String webPage = "http://"+ip+":81/ISAPI/ContentMgmt/Storage/hdd";
      String authString = user + ":" + pwd;
      byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
      String authStringEnc = new String(authEncBytes);
      
      FileWriter fw=null;
       // dvr.txt in the working directory is overwritten on each run and collects both the disk
       // reply and the log-search reply for parsing.
       File f=new File("dvr.txt");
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
         
          while ((numCharsRead = isr.read(charArray)) > 0) {
            sb.append(charArray, 0, numCharsRead);
          }
          String result = sb.toString();
          fw.write(result);
          // flag 0 marks a successful login and disk read, and only then do the snapshot, log and
          // OCR steps run.
          flag=0;
          System.out.println("*** BEGIN ***");
          System.out.println(result);
          System.out.println("*** END ***");
         
      }
      catch(Exception ex){System.out.println(ex.getMessage());fw.close();}

      if(flag==0)
      {

          // Each snapshot streams into its own file on drive D in 2 KB chunks; a failed download
          // deletes that file.
          webPage = "http://"+ip+":81/ISAPI/Streaming/channels/101/picture";
          URL url = new URL(webPage);
          URLConnection urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\img1.jpg"))
          {
          byte[] b = new byte[2048];
          int length;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\img1.jpg").delete();}
          
          
          webPage = "http://"+ip+":81/ISAPI/Streaming/channels/201/picture";
          url = new URL(webPage);
          urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\img2.jpg"))
          {
          byte[] b = new byte[2048];
          int length=0;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\img2.jpg").delete();}
          
         webPage = "http://"+ip+":81/ISAPI/Streaming/channels/301/picture";
          url = new URL(webPage);
          urlConnection = url.openConnection();
          urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
          urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
          urlConnection.setReadTimeout(30 * 1000); // 30 seconds
          try (InputStream is = urlConnection.getInputStream(); OutputStream os = new FileOutputStream("D:\\img3.jpg"))
          {
          byte[] b = new byte[2048];
          int length=0;

          while ((length = is.read(b)) != -1) {
              os.write(b, 0, length);
          }
          }
          catch(Exception ex){System.out.println(ex.getMessage());new File("D:\\img3.jpg").delete();}
          
          //Recording log search over the last 100 days
          Instant now=Instant.now().truncatedTo(ChronoUnit.SECONDS);
          // The search window is the last 100 days up to now, with now truncated to seconds so the
          // timestamps print without fractions.
          webPage="http://"+ip+":81/ISAPI/ContentMgmt/logSearch";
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
          // With output enabled the request goes out as a POST; the body is written and closed
          // before the reply is read.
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
          // Closing the writer flushes both replies to disk before the file is read back below.
          fw.write(result);
          fw.close();
          System.out.println("*** BEGIN ***");
          System.out.println(result);
          System.out.println("*** END ***");
          
          //Reading Content of File
          FileReader fr=new FileReader(f);
          BufferedReader br=new BufferedReader(fr);
          String data=null;
          // Line-based tag scan: the first matching tag on each line wins, later lines overwrite
          // earlier values, and an opening tag without its closing tag on the same line makes
          // substring throw into the outer catch.
          while((data=br.readLine())!=null)
          {
        	  if(data.indexOf("<status>")!=-1)
        	  {
        		  System.out.println(data);
            	  // Offsets 8, 10, 11 and 15 are the lengths of the four opening tags, so each
            	  // slice starts just after its tag.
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
       
          
        	 
      	 int x = image2text("D:\\img1.jpg");
      	 int y = image2text("D:\\img2.jpg");
      	 int z = image2text("D:\\img3.jpg");
      	 
      	
      	 // 0 from image2text means no no-video text was found and prints as working; 1 covers both
      	 // that text and an OCR error.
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
       }
       catch(Exception ex){System.out.println(ex.getMessage());}
   	     
	
}

/**
 * Same OCR check as Axis_dvr.image2text: reads the 350x100 area at (180, 250), prints it prefixed
 * with 'Cam:', and returns 1 on any of the four no-video spellings or a Tesseract error, otherwise
 * 0.
 */
static int image2text(String imgfile)
{
	Tesseract tesseract = new Tesseract();
	try {
		 tesseract.setDatapath(".\\tessdata");

		 Rectangle rect = new Rectangle(180,250, 350, 100);
            String text = tesseract.doOCR(new File(imgfile),rect);
            System.out.print("Cam:"+text);
            if(text.contains("N 0 VIDEO") || text.contains("N O VIDEO") || text.contains("NO VIDEO") || text.contains("N0 VIDEO"))
            return 1;
        } catch (TesseractException e) {
            e.printStackTrace();
            return 1;
        }
	return 0;
}

}
