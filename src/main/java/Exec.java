import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.netapp.fpodautomation.CmdTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exec {
	static InputStream in;
	static OutputStream out;
	static Channel channel;
	static Boolean abort = false;
	static Session session;
	static JSch jsch;
	
	//read CmdTemplate pbf file as a Template object
	public static CmdTemplate.Template read (String file) throws FileNotFoundException, IOException { 
		try (FileInputStream input = new FileInputStream(file)) {
			return CmdTemplate.Template.parseFrom(input);
		}
	}
	
	//simply print all the commands - for debugging
	public void print (CmdTemplate.Template cmd) { 	
		for (CmdTemplate.Template.Command command : cmd.getCommandsList()) {
		    String text = command.getCmd();
		    System.out.println(text);
		}
	}
	
	//Generate MD5 checksum for the sent command, write to the pipe, wait for return
	//return the CLI prompt that preceeds the MD5sum echo
	public static String write_n_wait(String cmd){
		byte[] tmp=new byte[1024]; 
		// Each loop pass sleeps 100 ms, so 300 passes give about 30 s.
		int elapsed = 0, timeout = 300; //max 30sec timeout
		String prompt = "undefined";
		
		String md5 = MD5(cmd); //fingerprint the command
		
		System.out.println("_____________________________________________________");
		try {
            out.write(cmd.getBytes());
            out.write("\n".getBytes());
            out.flush();
            out.write(("echo "+md5).getBytes()); //echo the unique MD5sum of what we sent
            out.write("\n".getBytes());
            out.flush();
            System.out.println("sent: "+cmd);       
        } catch (IOException e1) {
			e1.printStackTrace();
			abort = true; //a broken channel stops the run
			return prompt;
		}
		
		//wait for the response until seen MD5sum for the 2nd time
		StringBuilder str_build = new StringBuilder();
		while(true){
			try {
				// This drains only what is already buffered; the outer loop polls again after the
				// sleep.
				while(in.available()>0){ 
					int i =in.read(tmp, 0, tmp.length); //read from TCP pipe
					if(i<0) break;
					str_build.append(new String(tmp, 0, i)); //append to string
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			String ret_str = str_build.toString();
			// Both markers must appear: the terminal echoes the typed "echo <md5>" line, then echo
			// prints the hash itself. The prompt comes from the echoed line, and the last matching
			// line wins. If the hash is never seen twice, "undefined" is returned.
			if(ret_str.indexOf(md5)!=ret_str.lastIndexOf(md5)){	//if found MD5sum in response
				  String[] splitstr = ret_str.split("\\r?\\n");
				  for (String t : splitstr) {		  //search for MD5 start-location
					  int match_position = t.indexOf("echo "+md5);
					  if (match_position != -1) prompt = t.substring(0,match_position); //find prompt string
				  }
				  System.out.println("PROMPT: "+prompt);
				  break;
			  }
			if(channel.isClosed()){
				System.err.println("closed with status "+channel.getExitStatus());
				break;
			  }
			  try{Thread.sleep(100);
			  	  elapsed++;
			  	  if (elapsed>=timeout){
			  		  break;
			      } 
			  }catch(InterruptedException e){
				  e.printStackTrace();
			  } 
		}
		return prompt;
	}

	// compute the MD5 Hash
	public static String MD5(String input) {
		try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the low two, so
                // 0x0A gives "10a", then "0a". Sixteen bytes give 32 characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get null here, and write_n_wait would then send "echo null".
            return null;
        }
	}
	
	//Read CSV file and store variable:replacement hashmap
	public static HashMap<String, String> read_csv(String csvfile)
	   {
	      HashMap<String, String> config = new HashMap<String, String>(200);
	      // "Unicode" decodes UTF-16 using the byte-order mark, so the CSV must be saved in
	      // that encoding.
	      try ( BufferedReader buff_reader = new BufferedReader ( new InputStreamReader( new FileInputStream(csvfile), "Unicode" ) ) )
	      {
	         String line = "";
	         StringTokenizer tokenizer = null;
	         while((line = buff_reader.readLine()) != null)
	         {
	            tokenizer = new StringTokenizer(line, ";");
	            // Only the first two fields are used. Lines with fewer are skipped, and a repeated
	            // key keeps its last value.
	            if(tokenizer.countTokens() >= 2)
	            {
	               String key = tokenizer.nextToken();
	               String value = tokenizer.nextToken();
	               //do not print password values
	               System.out.println(key + " = " + (key.contains("passwd") ? "****" : value));
	               // Only keys containing "var_" become replacements; other lines are printed but
	               // dropped.
	               if (key.contains("var_")){
	            	   config.put(key, value);
	               }
	            }
	         }
	      }
	      catch ( FileNotFoundException e )
	      {
	         e.printStackTrace();
	      }
	      catch(IOException e)
	      {
	         e.printStackTrace();
	      }
	      // On a read failure the map may be empty or partial.
	      return config;
	   }
	
	//Given hashmap of variable:replacement - replace all the occurrences in command
	public static String customize(HashMap<String, String> config, String cmd){
		// Keys are applied in HashMap order, which is unspecified.
		Iterator<String> iter = config.keySet().iterator();
	    String key,value,ret=cmd;
   
	    while(iter.hasNext()){
	        key = iter.next();
	        value = config.get(key);
	        ret = ret.replace(key,value); 
	    }
		// Any leftover "<<var" sets the static abort flag. Nothing here clears it, so it also
		// blocks every later live run.
		if (ret.contains("<<var")){
			System.err.println("REPLACEMENT INCOMPLETE - ABORTING");
		    System.err.println(ret);
		    abort = true;
		}
	    return ret; //return modified command
	}
	
	//Enact each command in Template and if required generate success string 
	//return new Template with success string
	public static CmdTemplate.Template play_it(HashMap<String, String> config, CmdTemplate.Template tb, Boolean dryrun){
		
		CmdTemplate.Template.Builder newtemplate = CmdTemplate.Template.newBuilder().mergeFrom(tb);
		newtemplate.clearCommands();
		Boolean allSuccessStrDefined = true;
		
		for (CmdTemplate.Template.Command command : tb.getCommandsList()) {
			String commandstring = customize(config,command.getCmd());
			String returnstring = "";
			String successtring = command.getSuccess(); //a defined success string is kept
			// A dry run adds no commands and leaves allSuccessStrDefined true, so it always
			// returns null.
			if (!dryrun && !abort) { //after a failed step nothing more is sent
				returnstring = write_n_wait(commandstring);
			
			if (!command.hasSuccess()) { //if success string is undefined
				Pattern p = Pattern.compile("\\((.*?)\\)");
		        Matcher m = p.matcher(returnstring); 
		        // The success string becomes the last parenthesised text in the output, or stays
		        // empty if there is none.
		        while (m.find()) {
		    		System.out.println(m.group(1));
		    		successtring = m.group(1);
	    		}
		        allSuccessStrDefined = false; //there are success strings not defined yet
			}else{
				//verify that success string exists
				if(returnstring.contains(command.getSuccess())){
					System.out.println("ok");
				}else{
					System.err.println("SUCCESS STRING NOT FOUND - ABORTING");
					abort = true;
				}
			}
			newtemplate.addCommands(CmdTemplate.Template.Command.newBuilder()
					.setCmd(command.getCmd())
					.setSuccess(successtring));
			
			}
		}
		// A non-null result means at least one command had no success string.
		if(allSuccessStrDefined) {return null;} //if all strings are defined return null
		else{return newtemplate.build();}
	}
	
	//Read the pbf files and return the pbf messages of the given fabric in order
	public static ArrayList<CmdTemplate.Template> return_Templates_in_order(String dirname, String fabric) {
		
		ArrayList<CmdTemplate.Template> al = new ArrayList<CmdTemplate.Template>();
		ArrayList<CmdTemplate.Template> al_final = new ArrayList<CmdTemplate.Template>();
		CmdTemplate.Template template = null;
		
		//pbf file scan filter
		FilenameFilter pbffilter = new FilenameFilter() { 
	         public boolean accept(File dir, String name) {
	             return name.endsWith(".pbf");
	         }
	    };

		File directory = new File(dirname);
		// create a file array of files in directory 
		File[] items = directory.listFiles(pbffilter);
		if (items != null)
		{
        	for (int i = 0; i < items.length; i++) {
        		String filename = items[i].getAbsolutePath();
        		System.out.println("Scanned: "+ filename);
        		try {
        			template = read(filename);
        			// Files that fail to parse are reported and skipped.
        			if (template != null)  al.add(template);  //if pbf is not empty
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
        	}
        }
		 
		while (al.size()!=0){ //while there are messages in array_list
			int sequence;
        	int array_index = 0;
        	// A sequence of 1000 or more never beats this start value. If every remaining template
        	// is that high, index 0 is taken.
        	int lowest_sequence = 1000;
        	for (int i=0;i < al.size(); i++){ //for each message in arraylist
    			sequence = al.get(i).getSequence();
    			// Strict "<" keeps the first of equal sequences, and listFiles gives no order
    			// guarantee.
    			if (sequence < lowest_sequence) {
    				lowest_sequence = sequence;
    				array_index = i;      //find the index of the lowest one
    			}	
        	}
        	// contains() lets one template serve several fabrics. The copy's fabric is narrowed to
        	// the requested one.
        	if(al.get(array_index).getFabric().contains(fabric)){
        		CmdTemplate.Template.Builder tmp = CmdTemplate.Template.newBuilder().mergeFrom(al.get(array_index));
        		System.out.println("Selected: "+ tmp.getName()+" for Fabric "+fabric);
        		tmp.setFabric(fabric);
        		al_final.add(tmp.build());   //add it to another Array
        	}
        	// Each pass removes one template, so the loop ends after al.size() passes.
        	al.remove(array_index);          //then delete it in the original
		}
		return al_final;
	}
	
	public static void connect(String user, String password, String host){
		try{
			Properties cfg = new Properties();
			// The host must already be in ~/.ssh/known_hosts, or session.connect() throws, which
			// stops the run.
			cfg.put("StrictHostKeyChecking", "yes");
			jsch=new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			session=jsch.getSession(user, host, 22);
			session.setPassword(password);
			session.setConfig(cfg);
			session.connect();
			channel=session.openChannel("shell");
			channel.setInputStream(null);
			channel.setOutputStream(null);
			in = channel.getInputStream();
			out = channel.getOutputStream();
			channel.connect();
		}
		catch(Exception e){
			throw new RuntimeException("cannot connect to "+host, e);
		}
	}
	
	public static void main(String[] arg) throws Exception {
			HashMap<String, String> config = null;
			ArrayList<CmdTemplate.Template> al_fabA = null;
			ArrayList<CmdTemplate.Template> al_fabB = null;
			String pbf_directory = "";
			String csv_file = "";
			
			if(arg.length >= 2) 
			{csv_file = arg[0];
			 pbf_directory = arg[1];}
			else { 
				pbf_directory = "../C2pbf";
				csv_file="../C2pbf/emu2.csv";
			}
			
			//load the variables into hashmap
			config = read_csv(csv_file);
			String hostA = config.get("<<var_nexus_A_mgmt0_IP>>");
			String hostB = config.get("<<var_nexus_B_mgmt0_IP>>");	
			String password = config.get("<<var_global_default_passwd>>");
			String user ="admin"; 
			
			//load the pbfs in the right order
			al_fabA = return_Templates_in_order(pbf_directory, "A");
			al_fabB = return_Templates_in_order(pbf_directory, "B");
			connect(user,password,hostA);
			Iterator<CmdTemplate.Template> al_iter = al_fabA.iterator();
			//First dry-run the commands to see if all variables have been replaced
			while (al_iter.hasNext()){
				CmdTemplate.Template tb = al_iter.next();
				// The dry run only runs substitution, which sets abort; nothing is sent.
				play_it(config, tb, true);
			}
			al_iter = al_fabA.iterator();
			// abort is shared, so a fabric A mismatch or failed step also stops fabric B's live run.
			if(!abort){
				//if no abort was triggered by CSV template mismatches
				System.out.println("REPLACEMENT COMPLETE");
				System.out.println("Sending the configuration: ");
				while (al_iter.hasNext()){
					CmdTemplate.Template tb = al_iter.next();
					//load the templates on Fabric A
					play_it(config, tb, false);
				}
			}
			channel.disconnect();
			session.disconnect();
			
			//Now load fabric B
			connect(user,password,hostB);
			al_iter = al_fabB.iterator();
			while (al_iter.hasNext()){
				CmdTemplate.Template tb = al_iter.next();
				play_it(config, tb, true);
			}
			al_iter = al_fabB.iterator();
			if(!abort){
				System.out.println("REPLACEMENT COMPLETE");
				System.out.println("Sending the configuration: ");
				while (al_iter.hasNext()){
					CmdTemplate.Template tb = al_iter.next();
					CmdTemplate.Template tmp = play_it(config, tb, false);
					if(tmp!=null && !abort) //a template cut short by a failed step is not saved
					{	//store success string in pbf
						// Only fabric B results are saved, named after the template in the working
						// directory.
						String fname = tmp.getName()+"_sucstr.pbf";
						FileOutputStream  output = new FileOutputStream(fname);
						tmp.writeTo(output);
						output.close();
					}
				}
			}
			channel.disconnect();
			session.disconnect();
		
	}
}
