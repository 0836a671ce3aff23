package TaltaRen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class TaltaRen_2 {
	public static String cServer;
	public static int    cPort;
	public static String cPracticeId;
	public static String cPracticeKey;
	public static String cPMSFolder;
	public static String cUsername;
	public static String cPassword;
	public static String cProxyHost;
	public static String cProxyUser;
	public static String cProxyPassword;
	public static int    cProxyPort;
	public static boolean  cLocalActive;
	
	public static final String USAGE =
			"Usage: TaltaRen <hostname:port> <username> <password> " +
					"<practiceid> <practicekey> <pmsfolder>\n\n" +
					"Default behavior is to download a file and use ASCII transfer mode.\n";
	public static FTPClient lftp;
	
	/**
	 * Main method to perform download
	 */
	public static void main(String[] args) throws UnknownHostException {
		
		boolean lbinaryTransfer = true;
		boolean lReturnValue=false;
		int li=0;
		cLocalActive = false;
		cUsername=null;
		cPassword=null; 
		cPracticeId=null;
		cPMSFolder=null;
		String lUserFolder=null;
		String lTempFolder=null;
		String lTransferFolder=null;
		String lAckFolder=null;
		String lAckFilename="";
	    String lResult="";
		cPracticeKey=null; 
		String lSCFList=null;
		cServer=null;
		String lLocalWorkingDirectory=null;
		cPort=0;
		cProxyHost=null;
		cProxyUser=null;
		cProxyPassword=null;
		cProxyPort=0;
		byte[] lCode = null;
		String lCodeString="";
		boolean lProceed=true;
		char lRS=(char)2;
		String lAckName="";
		int lbase=0;
		
		//Get the current method folder and make an ActivityLog file
		lLocalWorkingDirectory = System.getProperty("user.dir");
		WriteLogfile(lLocalWorkingDirectory, "---------------------------------------------------------", false);
	    
		//Check to see if a config file exists - if it does then try to load it
		//else grab the parameters from the command line		
		File lConfigFile=new File(lLocalWorkingDirectory + "/" + "TaltaRen.conf");

		
		if (lConfigFile.exists()) {
			WriteLogfile(lLocalWorkingDirectory, "Using config file '" + lLocalWorkingDirectory + "/" + "TaltaRen.conf" + "'", true);
			ReadConfigFile(lConfigFile);
		} else {
			WriteLogfile(lLocalWorkingDirectory, "Looking for settings from command line parameters", true);
			if (args.length > 5) {
				String lServerArgs  = args[lbase++];
				String[] lParts = lServerArgs.split(":");
				if (lParts.length == 2) {
					cServer=lParts[0];
					cPort =Integer.parseInt(lParts[1]);
				} else {
					cServer= lParts[0];
					cPort=FTP.DEFAULT_PORT;
					
				}
				if (cUsername==null) { cUsername=args[lbase++]; }
				if (cPassword==null) { cPassword=args[lbase++]; }
				if (cPracticeId==null) { cPracticeId=args[lbase++]; }
				if (cPracticeKey==null) { cPracticeKey=args[lbase++]; }
				if (cPMSFolder==null) { cPMSFolder=args[lbase++]; }
			} else {
				WriteLogfile(lLocalWorkingDirectory, USAGE, true);
				System.out.println(USAGE);
			}

		}
		
		if (cUsername != null && cPassword != null && cPracticeKey != null && cServer != null && cPracticeId != null && cPMSFolder != null) {

			if (!cPracticeKey.isEmpty()) {
				lCode = GetNumStringDec(cPracticeKey);
				if (lCode != null) {
					lCodeString=GetEncryptionCodeFromByteArray(lCode);
				} else {
					lProceed=false;
				}
			} else {
				lProceed=false;
			}
			
			//Create the temp folder if it does not already exist..
			if (lProceed) { 
				lUserFolder = System.getProperty("user.dir");
				lTempFolder = lUserFolder + "/Temp";
				File lFolder = new File(lTempFolder);

				if (lFolder.exists()) {
					WriteLogfile(lLocalWorkingDirectory, "Folder '" + lTempFolder + "' exists", true);
					
				} else {
					boolean lwasDirectoryMade = lFolder.mkdirs();
					
					if (lwasDirectoryMade) {
						WriteLogfile(lLocalWorkingDirectory, "Folder '" + lTempFolder + "' created", true);
					} else {
						WriteLogfile(lLocalWorkingDirectory, "Error creating Temp folder '" + lTempFolder + "'", true);
						lProceed=false;
					}
					
				}
			}
			
			//Create the transfer folder if it does not already exist
			if (lProceed) {
				lTransferFolder = lUserFolder + "/Transfer";
				File lFolder = new File(lTransferFolder);

				if (lFolder.exists()) {
					WriteLogfile(lLocalWorkingDirectory, "Folder '" + lTransferFolder + "' exists", true);
					
				} else {
					boolean lwasDirectoryMade = lFolder.mkdirs();
					
					if (lwasDirectoryMade) {
						WriteLogfile(lLocalWorkingDirectory, "Folder '" + lTransferFolder + "' created", true);
					} else {
						WriteLogfile(lLocalWorkingDirectory, "Error creating Transfer folder '" + lTransferFolder + "'", true);
						lProceed=false;
					}
					
				}
			}
			
			//Create the Ack folder
			if (lProceed) {
				lAckFolder = lUserFolder + "/Ack";
				File lFolder = new File(lAckFolder);

				if (lFolder.exists()) {
					WriteLogfile(lLocalWorkingDirectory, "Folder '" + lAckFolder + "' exists", true);
					
				} else {
					boolean lwasDirectoryMade = lFolder.mkdirs();
					
					if (lwasDirectoryMade) {
						WriteLogfile(lLocalWorkingDirectory, "Folder '" + lAckFolder + "' created", true);
					} else {
						WriteLogfile(lLocalWorkingDirectory, "Error creating Transfer folder '" + lAckFolder + "'", true);
						lProceed=false;
					}
					
				}
			}
			
			//do we have access to the PMS folder
			if (lProceed) {
				File lFolder = new File(cPMSFolder);
				
				if (!lFolder.exists()) {
					WriteLogfile(lLocalWorkingDirectory, "Specified PMS Folder '" + cPMSFolder + "' does not exist.", true);
					lProceed=false;
				}
			}
			
			//Initialise a proxy client if required
			if (lProceed) {
				if (cProxyHost != null) {
					WriteLogfile(lLocalWorkingDirectory, "Initialising client for proxy server: '" + cProxyHost  + "' Port: '" + cProxyPort + "' User: '" + cProxyUser + "' Password: '****'", true);
					System.out.println("Using HTTP proxy server: " + cProxyHost);
					lftp = new FTPHTTPClient(cProxyHost, cProxyPort, cProxyUser, cProxyPassword);
					cLocalActive=false;
		        } else {
		        	WriteLogfile(lLocalWorkingDirectory, "Initialising client for direct connection", true);
		        	lftp = new FTPClient();	            	
		        }
				
		        lftp.setConnectTimeout(120000); //2 minutes
				lftp.setDataTimeout(120000);
			}

			int reply;
			if (lProceed) {
				try
				{
				        if (cProxyHost != null) {
					    WriteLogfile(lLocalWorkingDirectory, "Using proxy server: '" + cProxyHost  + "' Port: '" + cProxyPort + "' User: '" + cProxyUser + "' Password: '****'", true);

			             } else {
			            	 WriteLogfile(lLocalWorkingDirectory, "Using direct connection", true);
			            	 WriteLogfile(lLocalWorkingDirectory, "Connecting to " + cServer + " on " + (cPort>0 ? cPort : lftp.getDefaultPort()), true);

			             }

						if (cPort>0) {
							lftp.connect(cServer, cPort);
						} else
						{
							lftp.connect(cServer);
						}
				        reply = lftp.getReplyCode();


				        if (!FTPReply.isPositiveCompletion(reply))
				        {
				            lftp.disconnect();
				            WriteLogfile(lLocalWorkingDirectory, "FTP server refused connection.", true);
				            System.err.println("FTP server refused connection.");
				            System.exit(1);
				        }
				} catch (IOException e)
				{
				    if (lftp.isConnected())
				    {
				        try
				        {
				            lftp.disconnect();
				        } catch (IOException f)
				        {
				            ;
				        }
				    }
				    System.err.println("Could not connect to server because: " + e.toString());
				    WriteLogfile(lLocalWorkingDirectory, "Could not connect to server because: " + e.toString(), true);
				    lProceed=false;
				}
			}		
			
			if (lProceed)
			{
			    try {
				if (!lftp.login(cUsername, cPassword))
				{
				    lftp.logout();
				    lProceed = false;
				    WriteLogfile(lLocalWorkingDirectory, "Login failed", true);
				}

				if (lProceed) {
					WriteLogfile(lLocalWorkingDirectory, "Remote system is " + lftp.getSystemType(), true);
		
					if (lbinaryTransfer) {
						lftp.setFileType(FTP.BINARY_FILE_TYPE);
					} else
					{
					    lftp.setFileType(FTP.ASCII_FILE_TYPE);
					}
		
					// Passive mode unless the config asks for active mode
					if (cLocalActive) {
						WriteLogfile(lLocalWorkingDirectory, "Entering local active mode", true);
						lftp.enterLocalActiveMode();
					}
					else {
						WriteLogfile(lLocalWorkingDirectory, "Entering local passive mode", true);
						lftp.enterLocalPassiveMode();
					}

					//The SCF list is one line per file, fields separated by the <RS> char 2:
					//<practiceid><RS><resultsfilename><RS><PMSFolder><RS>"2" 
					
					try
					{
							String lFilename="";
							
							WriteLogfile(lLocalWorkingDirectory, "Changing working directory to: /" + cPracticeId + "/OutTray", true);
							lReturnValue = lftp.changeWorkingDirectory("/" + cPracticeId + "/OutTray");

							
							if (lReturnValue) {
								FTPFile[] lfiles = lftp.listFiles();
								for (li = 0; li < lfiles.length; li++) {
									lFilename = lfiles[li].getName();
									if (! (lFilename.equals("")) && !(lFilename.equals(".")) && !(lFilename.equals(".."))) {
										WriteLogfile(lLocalWorkingDirectory, "Retrieving file: " + lFilename, true);

										OutputStream fos = new FileOutputStream(lTempFolder + "/" + lFilename);
										try { lReturnValue = lftp.retrieveFile(lFilename,fos); } finally { fos.close(); }
										
										if (lReturnValue){
											//file retrieved successfully so delete it
											lftp.deleteFile(lFilename);
											
										} else {
											WriteLogfile(lLocalWorkingDirectory, "Error retrieving file: " + lFilename, true);
											new File(lTempFolder + "/" + lFilename).delete();
										}
										
									}
									
								}
							} else {
								WriteLogfile(lLocalWorkingDirectory, "Changing working folder to /" + cPracticeId + "/OutTray" + "failed", true);
								lProceed=false;		
							}
							if (lProceed) {
								//now we have the files grab them and process as per usual
								
								if (lftp.isConnected()) {
									//Lets do the decryption and transferring of the files
									File lfolder = new File(lTempFolder);
									
									File[] llistOfFiles = lfolder.listFiles();
									
									//For each of the temp files do the following.
									
									//1) Decrypt
									lSCFList="";
									for (li=0; li< llistOfFiles.length ; li++) {
										if (llistOfFiles[li].isFile()) {
											lFilename =  llistOfFiles[li].getName();
											lResult=DecryptFile(lCodeString, lTempFolder+"/"+lFilename, lTransferFolder+"/", true);
											if (lResult.length()>0) {
												lSCFList = lSCFList + cPracticeId + lRS + lResult + lRS + cPMSFolder + lRS + "2" + "\n";
											}
											WriteLogfile(lLocalWorkingDirectory, lResult, true);
										}
									}							
									//2) Create SCF file and encrypt
									//3) Upload the SCF file
									if (!lSCFList.equals("")) {
										//create the SCF file and encrypt.
										//Create the filename - this is a Date Time variable
										DateFormat lDf=new SimpleDateFormat("yyyyMMddHHmmss");
										Date lToday= Calendar.getInstance().getTime();							
										lAckFilename=(lDf.format(lToday));
										    	
										try {
											lAckName=lAckFolder + "/" + lAckFilename + ".scf";
											File lAckFile=new File(lAckName);
											
											FileOutputStream lFos=new FileOutputStream(lAckFile);
											byte[] lSCFBuffer=lSCFList.getBytes();
											lFos.write(lSCFBuffer,0,lSCFBuffer.length);
											lFos.close();
											
											EncryptFile(lCodeString, lAckFolder + "/"  + lAckFilename + ".scf", lAckFolder + "/"  + lAckFilename + ".asq", true);
										} catch (IOException e) {
											WriteLogfile(lLocalWorkingDirectory, e.toString(), true);
										}
									
										lftp.changeWorkingDirectory("/"+cPracticeId+"/InTray");

										File lAckFileFolder = new File(lAckFolder);
										
										File[] lListOfAckFiles = lAckFileFolder.listFiles();
										
										for (li=0; li< lListOfAckFiles.length ; li++) {
											lAckName = lListOfAckFiles[li].getName();
											if (lAckName.substring(lAckName.length()-4, lAckName.length()).equals(".asq")) {
												 File lOutFile = new File(lAckFolder+"/"+ lListOfAckFiles[li].getName());
												 try (FileInputStream lLocal = new FileInputStream(lOutFile)) {
													 if (lftp.storeFile(lListOfAckFiles[li].getName(),lLocal)) {
														 lLocal.close();
														 lOutFile.delete();
													 }
												 }
											}
										}
									}
								} else
								  {
									WriteLogfile(lLocalWorkingDirectory, "FTP Connection timeout", true);
									lProceed = false;
								  }
							}
					} catch (IOException e) {
						  if (!lftp.isConnected())
						  {
							WriteLogfile(lLocalWorkingDirectory, "FTP Connection timeout", true);
						  } else {
							WriteLogfile(lLocalWorkingDirectory, "Error: " + e.toString(), true);
						  }
						  lProceed = false;
					}
				}
			    }  catch (FTPConnectionClosedException e)
			    {
					WriteLogfile(lLocalWorkingDirectory, "Error: " + e.toString(), true);
			        System.err.println("Server closed connection.");
			        e.printStackTrace();
			        lProceed = false;
			    } catch (IOException e)
			    {
					WriteLogfile(lLocalWorkingDirectory, "Error: " + e.toString(), true);
			        e.printStackTrace();
			        lProceed = false;
			    } finally
			    {
			        if (lftp.isConnected())
			        {
			            try
			            {
			                lftp.disconnect();
			            } catch (IOException f)
			            {
			                WriteLogfile(lLocalWorkingDirectory, "Error: " + f.toString(), true);
			            }
			        }
			    }
			}	
		
			
			//Now transfer the decrypted files in the Transfer folder across to the cPMSFolder
			if (lProceed) {
				WriteLogfile(lLocalWorkingDirectory, "Transferring files to PMS Folder : " + cPMSFolder, true);
				File lFile = new File(lTransferFolder);
				if (lFile.exists()) {
					File[] lFileList = lFile.listFiles();
					for (li=0; li < lFileList.length; li++) {
						if (CopyFile(lFileList[li].getAbsolutePath(), cPMSFolder + "/" + lFileList[li].getName()))
							lFileList[li].delete();
					}
				}
			
				WriteLogfile(lLocalWorkingDirectory, "Process Completed, no errors", true);
			} else {
			   WriteLogfile(lLocalWorkingDirectory, "Process Aborted with errors", true);
			}	
		}
	}

	
	/* Encrypt file methods */
	
	/**
	 * Encrypts a file. Creates a binary output file, adds encryption code and source filename to the header.
	 * 
	 * @param pCode	representing the encryption code
	 * @param pSourceFile representing a fully referenced filename.
	 * @param pDestinationFile representing a fully referenced filename
	 * @param pDelete boolean indicating if the source file is to be deleted when completed
	 * @return 0 if successful, anything else is an error.
	 */
	final static int EncryptFile(String pCode, String pSourceFile, String pDestinationFile, boolean pDelete) {
		int lReturn=0, lEncryptLen=0, lHeaderPos=0, lEncryptPos=0, lOutputChar=0, lChr1=0, lChr2=0, lLength=0, li=0;
		boolean lFileIsBinary=false;
		byte[] lChar=null, lBuffer=null;
		
		lEncryptLen=pCode.length();
		if (lEncryptLen < 1) {
			lReturn=2;
		} else {
			File lSourceFile=new File(pSourceFile);
			if (!lSourceFile.exists()) { lReturn=1; } else {
				//Grab all of the source file into a buffer
				try {
					FileInputStream lFis=new FileInputStream(lSourceFile);
					lLength=(int) lSourceFile.length();
					lBuffer=new byte[lLength];
					lFis.read(lBuffer);
					lFis.close();
					
					//does the file contain binary data
					lFileIsBinary=false;
					for (li=0; li < lLength; li++) {
						if (lBuffer[li]==0 || (lBuffer[li] & 0xFF)>127) {
							lFileIsBinary=true;
							break;
						}
					}
					//Layout: encrypted code | filename length (1 byte) | encrypted filename | binary indicator | data (encrypted unless binary)
					try {
						File lDestinationFile=new File(pDestinationFile);
						FileOutputStream lFos=new FileOutputStream(lDestinationFile);
						
						lEncryptPos=0;
						//Write the Code to the header line
						for (lHeaderPos=0; lHeaderPos < pCode.length(); lHeaderPos++) {
							lChar = pCode.substring(lHeaderPos, lHeaderPos+1).getBytes();
							lChr1=lChar[0];
							lChar = pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
							lChr2=lChar[0];
							lOutputChar = lChr1 + lChr2 + lEncryptPos + 1; 
							lFos.write(lOutputChar);
							if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }
						}
						lOutputChar = pSourceFile.length();
						lFos.write(lOutputChar);
						
						//Write the actual filename to the header in encrypted form
						for (lHeaderPos=0; lHeaderPos < pSourceFile.length(); lHeaderPos++) {
							lChar = pSourceFile.substring(lHeaderPos, lHeaderPos+1).getBytes();
							lChr1=lChar[0];
							lChar = pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
							lChr2=lChar[0];
							lOutputChar = lChr1 + lChr2 + lEncryptPos + 1; 
							lFos.write(lOutputChar);
							if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }
						}
						
						if (lFileIsBinary) {
							lFos.write(1);
						} else {
							lFos.write(0);
						}
						for (li=0; li<lLength; li++) {
							if (lFileIsBinary) {
								lOutputChar=lBuffer[li];
								lFos.write(lOutputChar);
							} else {
								lChr1=lBuffer[li];
								lChar = pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
								lChr2=lChar[0];
								lOutputChar = lChr1 + lChr2 + lEncryptPos + 1; 
								lFos.write(lOutputChar);
								if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }
							}
						}
						lFos.close();
					} catch (IOException e) {
						System.out.println(e.toString());
					}
					
				} catch (IOException e) {
					System.out.println(e.toString());
				}
				
				if (pDelete) {
					lSourceFile.delete();
				}
				
				
			} //the source file exists
		}
		return (lReturn);
	}
	
	/**
	 * Takes an encrypted version of a file and decrypt it.
	 * Note the encrypted version must have the same encryption code stored in its header. A binary file must be encrypted as binary;i.e it must have been encrypted by this class also
	 * 
	 * It produces a file in the transfer folder that matches the filename that was encrypted.
	 * 
	 * @param pCode		the encryption code - also matched against the code stored in the file header.
	 * @param pSourceFile	The encrypted source file
	 * @param pTransferFolder	The name of the transfer folder (incl terminating slash/backslash). The decrypted file is placed here with the original name.
	 * @param pDelete	Flag for deleting the encrypted file once decrypted; a file that fails is kept.
	 * @return	Returns the output filename if successful, "" otherwise.
	 * 
	 */
	final static String DecryptFile(String pCode, String pSourceFile, String pTransferFolder, boolean pDelete) {
		String lReturn="", lHeaderCode="", lHeaderFilename="", lOutputFilename="";
		byte[] lBuffer=null, lChar=null;
		int lLength=0, lEncryptPos=0, lHeaderPos=0, lBufPos=0, lCharLong=0, lEncryptLen=0, lHeaderFileLen=0;
		boolean lFileIsBinary=false;
		int li=0;
		File lFile=new File(pSourceFile);
		
		try {
			FileInputStream lFis=new FileInputStream(pSourceFile);
			lLength=(int) lFile.length();
			lBuffer=new byte[lLength];
			lFis.read(lBuffer);
			lFis.close();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		
		 if (lBuffer!=null) {
			 lBufPos=0;
			 lEncryptPos=0;
			 lHeaderCode="";
			 lEncryptLen=pCode.length();
			 
			 for (lHeaderPos=0; lHeaderPos < pCode.length(); lHeaderPos++) {
				lChar=pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
				if (lBuffer[lBufPos]<0) {
					lCharLong = 256 + lBuffer[lBufPos] - lChar[0] - (lEncryptPos + 1);
				} else {
					lCharLong = lBuffer[lBufPos] - lChar[0] - (lEncryptPos + 1);
				}
				lBufPos++;
				if (lCharLong >= 0) {
					lHeaderCode = lHeaderCode + (char)lCharLong;
					if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }	
				}
			 }
			 if (lHeaderCode.equals(pCode)) {
				 //Valid file so let's build up the filename in memory
				 lHeaderFilename="";
				 lHeaderFileLen=lBuffer[lBufPos];
				 if (lHeaderFileLen<0) { lHeaderFileLen = 256 + lHeaderFileLen; }
				 lBufPos++;
				 for (lHeaderPos=0; lHeaderPos < lHeaderFileLen; lHeaderPos++) {
					lChar=pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
					if (lBuffer[lBufPos]<0) {
						lCharLong = 256 + lBuffer[lBufPos] - lChar[0] - (lEncryptPos + 1);
					} else {
						lCharLong = lBuffer[lBufPos] - lChar[0] - (lEncryptPos + 1);
					}
					lBufPos++;
					if (lCharLong >= 0) {
						lHeaderFilename = lHeaderFilename + (char)lCharLong;
						if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }	
					}
				 }

				 if (lBuffer[lBufPos] == 0) { lFileIsBinary=false; } else { lFileIsBinary=true; }
				 lBufPos++;

				 //Checked the file type so let's dump the file
				 lOutputFilename=pTransferFolder + GetFileNameOnly(lHeaderFilename);
				 File lOutFile=new File(lOutputFilename);
				 
				 try {
					 FileOutputStream lFos=new FileOutputStream(lOutFile);
					
					for (li=lBufPos;li<lBuffer.length;li++) {
						//Binary data is stored unencrypted
						if (lFileIsBinary) {
							lCharLong=lBuffer[li];
							lFos.write(lCharLong);
						} else {
							lChar=pCode.substring(lEncryptPos, lEncryptPos+1).getBytes();
							if (lBuffer[li]<0) {
								lCharLong = 256 + lBuffer[li] - lChar[0] - (lEncryptPos + 1);
							} else {
								lCharLong = lBuffer[li] - lChar[0] - (lEncryptPos + 1);
							}
							if (lCharLong >=0) {
								lFos.write(lCharLong);
								if (++lEncryptPos >= lEncryptLen) { lEncryptPos=0; }
							}
						}
					}
					lFos.close();
					lReturn=GetFileNameOnly(lOutputFilename);
					
				 } catch (IOException e) {
					 System.out.println(e.toString());
				 }
				 
				 
			 }
		 
		 }
		 
		 if (pDelete && lReturn.length()>0) {
			 lFile.delete();
		 }
		
		return (lReturn);
	}

	
	/* Helper methods */
	
	/**
	 * Returns the code from a byte array 
	 * 
	 * @param pCode
	 * @return	returns a string representing the encryption code
	 */
	final static String GetEncryptionCodeFromByteArray(byte[] pCode ) {
		String lReturn="";
		int li=0;
		
		lReturn="";
		if (pCode.length >0) {
			for (li=0; li < pCode.length; li++) {
				if (pCode[li]<0) {
					lReturn = lReturn + (char)(256 + pCode[li] - (64 + li + 1));
				} else {
					lReturn = lReturn + (char)(pCode[li] - (64 + li + 1));
				}
			}
		} else {
			return (lReturn);
		}	
		
		return (lReturn);
		
	}
	/**
	 * Returns a ByteArray decoded from a string of 3 digit groups followed by a check digit.
	 * 
	 * @param pVal the digit groups plus the trailing check digit
	 * @return A ByteArray of 8bit values, or null if the value is invalid.
	 */
	final static byte[] GetNumStringDec(String pVal) {
		byte[] lReturn=null;
		int li=0, lj=0, lSegCount=0, lSeg=0;
		String lCheck="";
		
		lReturn=null;
		
		if (pVal.length() >= 4) {
			if ((pVal.length()-1) % 3  == 0) {
				lCheck = pVal.substring(pVal.length()-1, pVal.length());
				if (lCheck.equals(GetCheckDigit(pVal.substring(0, pVal.length()-1)))) { 
					lSegCount = (pVal.length()-1)/3;
					lReturn=new byte[lSegCount];
					lj=0;
					for(li=0; li < lSegCount; li++) {
						lSeg=GetNumSpecial(pVal.substring(lj, lj+3));
						if (lSeg == -1) {
							lReturn=null;
							return(lReturn);
						}
						lReturn[li]=(byte)(Math.abs(lSeg));
						lj=lj+3;
					}
				}
			} else {
				lReturn=null;
				return(lReturn);
			}
		}
			
		
		return (lReturn);
	}
	
	/**
	 * Extracts a 3 digit integer from pValue and returns it as a integer.
	 * An error is indicated if the return result is -1.
	 * 
	 * @param pVal character string representing 3 digits to convert
	 * @return integer of between 0 and 255 if successful, an integer value of -1  indicates an error.
	 */
	final static int GetNumSpecial(String pVal) {
		int lReturn=0;
		int li=0;
		String lNumString="", lChar="";
		
		lNumString="";
		lReturn=-1;
		
		for (li=0;li < pVal.length(); li++) {
			lChar=pVal.substring(li, li+1);
			lNumString = lNumString + lChar;
			switch (lChar.getBytes()[0]) {
			case '0':break;
			case '1':break;
			case '2':break;
			case '3':break;
			case '4':break;
			case '5':break;
			case '6':break;
			case '7':break;
			case '8':break;
			case '9':break;
			
			default:lNumString="";				
			}
		}
		
		if (lNumString=="") {
			lReturn=-1;
		} else {
			lReturn=Integer.parseInt(lNumString);
			if (lReturn < 0 || lReturn > 255) { 
				lReturn = -1;
			}
		}
		
		return (lReturn);
	}
	
	/**
	 * Validates and returns a calculated modulo 10 check digit for the supplied character string.
	 * 
	 * @param pVal Integer string representing the value for the check digit to be generated for
	 * @return  Text of an integer of between 0 and 9 representing the check digit value or "" if an error occurs.
	 */
	final static String GetCheckDigit(String pVal) {
		String lReturn="", lVal="", lChar="";
		int li=0, lMultiple=0, lCheckDigit=0;
		boolean lIsOk=false;
		
		lVal=pVal.trim();
		if (lVal.length() > 0)
		{
			//Data validation
			lIsOk=true;
			for (li=0; li<lVal.length();li++) {
				lChar=lVal.substring(li,li+1);
				
				switch (lChar.getBytes()[0]) {
				case '0':break;
				case '1':break;
				case '2':break;
				case '3':break;
				case '4':break;
				case '5':break;
				case '6':break;
				case '7':break;
				case '8':break;
				case '9':break;
					
				default:lIsOk = false;
				}
				if (!lIsOk) break;
			}
						
			if (lIsOk) {
				lMultiple=1;
				
				for (li=0;li<lVal.length();li++){
					lChar = lVal.substring(li,li+1);
					lCheckDigit = lCheckDigit + (Integer.parseInt(lChar) * lMultiple);
					lCheckDigit++;
					
					switch (lMultiple) {
					case 1: lMultiple=3; break;
					case 3: lMultiple=7; break;
					case 7: lMultiple=9; break;
					case 9: lMultiple=1; if (lCheckDigit >9) { lCheckDigit = lCheckDigit%10; } break;						
					}
				}
				if (lCheckDigit>9) {
					lCheckDigit = lCheckDigit % 10;
				}
				
				lReturn=Integer.toString(lCheckDigit);
				
			}
		}
		return (lReturn);	
	}
	
	/**
	 * Returns the filename only i.e extracts the filename from the full path by returning the characters preceded by /.
	 * 
	 * @param pFilename	full filename and path
	 * @return	the filename without the path.
	 */
	final static String GetFileNameOnly(String pFilename) {
		String lReturn="";
		int li=0;
		for (li=pFilename.length();li > 0; li--) {
			if (pFilename.substring(li-1, li).equals("\\") || pFilename.substring(li-1, li).equals("/")) { break; }
		}
		lReturn=pFilename.substring(li);
		return (lReturn);
	}
	
	
	/**
	 * Copies a binary file
	 * 
	 * @param pSourceFile 
	 * @param pDestFile
	 * @return true if successful false otherwise.
	 */
	final static boolean CopyFile(String pSourceFile, String pDestFile) {

	    FileInputStream lIs = null;
	    FileOutputStream lOs = null;
	    boolean lRetVal=true;
		
	    
		try {
	        File lInFile = new File(pSourceFile);
	        File lOutFile = new File(pDestFile);

	        lIs = new FileInputStream(lInFile);
	        lOs = new FileOutputStream(lOutFile);
	      
	        byte[] lBuffer = new byte[1024];
	        int lLength;
	      
	        while ((lLength = lIs.read(lBuffer)) > 0) {
	            lOs.write(lBuffer, 0, lLength);
	        }
	        
	        if( lIs != null ) { lIs.close(); }
	        if( lOs != null ) { lOs.close(); }
			
	        return(lRetVal);

		} catch (IOException e) {
			lRetVal=false;
			System.out.println(e.toString());
			try { if( lIs != null ) { lIs.close(); } } catch (IOException f) { }
			try { if( lOs != null ) { lOs.close(); } } catch (IOException f) { }
		}

		
		return(lRetVal);
}
	
	final static void WriteLogfile(String pLogFolder, String pText, boolean pAddDate) {

		try {
			int li;
			String lOutstring="";
			
			if (pAddDate) {
				DateFormat lDf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date lToday= Calendar.getInstance().getTime();
				lOutstring=lDf.format(lToday) + ":" + pText;
			} else {
				lOutstring=pText;
			}
			
			
			File lLogfile=new File(pLogFolder + "/" + "ActivityLog.log");
			
			//Open the file with the append flag set to true
			FileOutputStream lFile = new FileOutputStream (lLogfile, true);

			for (li=0; li < lOutstring.length(); li++) {
				byte lByte=(byte)lOutstring.charAt(li);
				lFile.write(lByte);
			}
			lFile.write(13);
			lFile.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	final static void ReadConfigFile(File pFile) {
		String lLine, lOperator="", lOperand="";
		int lPos=0;
		
		//open a file to read it in.
		try (BufferedReader lIs = new BufferedReader(new FileReader(pFile))) {
			
			while ((lLine = lIs.readLine()) != null) {
				//split the line based on the first = and then do some proper string and case matching
				lPos=lLine.indexOf("=");
				if (lPos > 0) {
					lOperator=lLine.substring(0,lPos);
					lOperand=lLine.substring(lPos + 1);
					if (lOperand.length()>0) {
						if (lOperator.equals("server")) { cPort=FTP.DEFAULT_PORT; String[] lParts = lOperand.split(":"); if (lParts.length == 2) { cServer=lParts[0]; cPort =Integer.parseInt(lParts[1]);} else { cServer=lOperand; } }
						if (lOperator.equals("practiceid")) { cPracticeId=lOperand; }
						if (lOperator.equals("practicekey")) { cPracticeKey=lOperand; }
						if (lOperator.equals("pmsfolder")) { cPMSFolder=lOperand; }
						if (lOperator.equals("passive")) { if (lOperand.equals("true")) { cLocalActive=false; } else { cLocalActive=true; } }
						if (lOperator.equals("username")) { cUsername=lOperand; }
						if (lOperator.equals("password")) { cPassword=lOperand; }
						if (lOperator.equals("proxyhost")) { cProxyHost=lOperand; }
						if (lOperator.equals("proxyport")) { cProxyPort=Integer.parseInt(lOperand); }
						if (lOperator.equals("proxyuser")) { cProxyUser=lOperand; }
						if (lOperator.equals("proxyPassword")) { cProxyPassword=lOperand; }
					}
					
				}
				
				
			}
			
		} catch (IOException e) {
			WriteLogfile(pFile.getParent(), "Error: " + e.toString(), true);
		}
		
	}
	
}
