/*
 * Runs a background thread that listens on a loopback socket for text commands from another
 * process and drives the Eclipse workspace in response. Each connection carries one command whose
 * fields are separated by character 0x1. run reads the command, ProcessCommand dispatches on its
 * first field, and the XML-like reply is written back before the socket closes. Commands that
 * touch the user interface hand a Runnable (FindMarker, RunProject, Searcher) to the display
 * thread with syncExec, then read its error and result fields. GetCurrentModel builds a DOM tree
 * of namespaces and types, using FindNamespaceNode and the cached parser level, and serialises it
 * with getXML.
 */
package eclipse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandProcessor implements IStartup {
	/**
	 * Shows an information dialog on the active shell, so it has to be called on the display
	 * thread, like other PlatformUI calls.
	 */
	private void msg(String msg) {
		//Inline messagebox function
		MessageDialog.openInformation(
		PlatformUI.getWorkbench().getDisplay().getActiveShell(),
			"EA Add-in for Eclipse",
			msg);
	}
		 
	/**
	 * Listening starts as soon as this object is constructed, not in earlyStartup. Logging is
	 * switched off before the thread starts.
	 */
	public CommandProcessor() {
		Utils.m_EnableLogging = false;
		
		Utils.Log("Starting Socket Thread");
		SocketThread s = new SocketThread(this);
		s.start();
	}

	public void earlyStartup() {
		
	}
		
	/**
	 * Owns the server socket and serves connections one at a time. m_Error keeps the message of
	 * the latest failure. The parser fields live as long as the thread, so the language level is
	 * probed only once.
	 */
	public static class SocketThread extends Thread {
		final CommandProcessor owner;
		public String m_Error;
		/**
		 * Language level used for ASTParser. ParserVersionDetected stays false until the first
		 * GetCurrentModel parse succeeds, either at JLS3 or after falling back to JLS2.
		 */
		private int ParserVersion;
		private boolean ParserVersionDetected;

		public SocketThread(CommandProcessor processor) {
			owner = processor;
			m_Error="";
			ParserVersion = 0;
			ParserVersionDetected = false;
		}

		/**
		 * Maps a dotted package name onto nested Namespace elements under the document root and
		 * returns the innermost one. A child with the same Name attribute is reused; otherwise one
		 * is created. For "a.b" a first call creates CodeModel/Namespace a/Namespace b, and a
		 * later "a.c" reuses a and adds c beside b. An empty name (the default package) returns
		 * null, so callers attach types to the root.
		 */
		Element FindNamespaceNode(Document doc, String Name) {
			if (Name.length() == 0)
				return null;
			
			// The dot must be escaped because split takes a regular expression.
			String[] Names = Name.split("\\.");
			Element ret = (Element)doc.getFirstChild();
			
			for (int i = 0; i < Names.length; i++)
			{
				Element ChildNode = null;
				NodeList Kids = ret.getChildNodes();	
				for (int k = 0; k < Kids.getLength(); k++)
				{
					Element Kid = (Element)Kids.item(k);
					if (Kid.getNodeName().compareTo("Namespace") == 0)
					{
						Attr nameAttr = Kid.getAttributeNode("Name");
						if (nameAttr.getValue().compareTo(Names[i])==0)
						{
							ChildNode = Kid;
							break;
						}
					}
				}
				if (ChildNode == null)
				{
					ChildNode = doc.createElement("Namespace");
					ret.appendChild(ChildNode);
					ChildNode.setAttribute("Name", Names[i]);
				}
				ret = ChildNode;
			}
			
			return ret;
		}

		public void run() {

			
			ServerSocket ServerSock;
			Socket ComSocket;
			InputStream Input;
			OutputStream Output;
			try {
				int ListenPort = 58341;
				// Binding to the loopback address accepts connections from the same machine only.
				// A backlog of 0 lets the platform choose its default queue length.
				ServerSock = new ServerSocket(ListenPort, 0, InetAddress.getLoopbackAddress());
				
				String SignalFilePath = "c:\\~EALink.tmp";
				File SignalFile = new File(SignalFilePath);
				// An existing signal file is overwritten with one character only after the socket
				// is bound, so a change to it follows a ready listener. A missing file is not
				// created.
				if (SignalFile.exists()) {
					FileWriter w = new FileWriter(SignalFile);
					w.write(1);
					w.close();
				}
				
				while (true) {
					String cmd="";
					// Connections are served one at a time on this thread, so a slow command holds
					// up the next client.
					ComSocket = ServerSock.accept();
					try {
						Input = ComSocket.getInputStream();
						Output = ComSocket.getOutputStream();
						// The first read blocks with no timeout, waiting for the client to start
						// sending.
						int Next = Input.read();
						// the command has no length: it ends when the link closes or stays quiet
						ComSocket.setSoTimeout(200);
						
						ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
						try {
							// Reading stops at end of stream or after 200 ms with no data. The
							// timeout exception is the normal end of a command whose sender keeps
							// the link open.
							while (Next != -1) {
								bytestream.write(Next);
								Next = Input.read();
							}
						} catch (SocketTimeoutException e) {
						}
						
						byte [] bytes = bytestream.toByteArray();
						Utils.Log("Bytes Recieved ("+bytes.length+")");
						// Decodes with the platform default charset, which is also what getBytes
						// uses for the reply.
						cmd = new String(bytes);
						
						String result = ProcessCommand(cmd);
						Output.write(result.getBytes());
						Utils.Log("Bytes Sent ("+result.getBytes().length+")");
						Output.flush();
						Output.close();
						Input.close();
						ComSocket.close();
					} catch (Exception e) {
						m_Error = Utils.ErrMsg(e);
						ComSocket.close();
					}
				}
			} catch (Exception e) {
				m_Error = Utils.ErrMsg(e);
			}
		}
		
		/**
		 * Splits the command line on character 0x1. The first field names the command and later
		 * fields are its arguments; for example, ShowProblem, MyProj, 42 selects marker 42 of
		 * MyProj. Falling through to the end appends "###" so the client can find the end of the
		 * reply. Any exception, including a missing argument field, becomes an Error reply that
		 * echoes the command.
		 */
		private String ProcessCommand(String CmdLine) {
			String ret = "";
			char SeparatorChar = 0x1;
			try {
				String [] Parms = CmdLine.split(String.valueOf(SeparatorChar));
		
				String cmd = Parms[0];
					
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				
				Utils.Log("ProcessCommand(\""+cmd+"\")");
				if (cmd.compareTo("BringToForeground")==0)
				{
					// A FindMarker with no project only brings the workbench window forward.
					FindMarker fm = new FindMarker();
	
					PlatformUI.getWorkbench().getDisplay().syncExec(fm);
					if (fm.m_Error.length() != 0)
						return "<Error>" + Utils.xmlFixValue(fm.m_Error)+"</Error>";
				}else if (cmd.compareTo("Execute")==0) {
					RunProject rp = new RunProject();
					rp.m_ProjectName = Parms[1];
					PlatformUI.getWorkbench().getDisplay().syncExec(rp);
					// RunProject reports a project with no launch configuration through m_Result,
					// so the client receives Result NoConfig. A successful launch gives an empty
					// reply.
					if (rp.m_Error.length() != 0)
						ret = "<Error>" + Utils.xmlFixValue(rp.m_Error)+"</Error>";
					else if (rp.m_Result.length() != 0)
						ret = "<Result>" + Utils.xmlFixValue(rp.m_Result)+"</Result>";
					
				}else if (cmd.compareTo("ShowProblem")==0) {
					// FindMarker's error is not read here, so the reply carries only the
					// terminator.
					FindMarker fm = new FindMarker();
	
					fm.m_Project = Utils.getProjectByName(Parms[1]);
					fm.m_ID = Integer.parseInt(Parms[2]);
					PlatformUI.getWorkbench().getDisplay().syncExec(fm);
					
				} else if (cmd.compareTo("BuildProject")==0) {
					StringBuffer buf = new StringBuffer();
				
					//Save and build the project
					String ProjectName = Parms[1];
					IProject Project = Utils.getWorkspaceRoot().getProject(ProjectName);
					IJavaProject JavaProject = JavaCore.create(Project);
					Utils.saveProject(JavaProject);
					// Editors are saved first so the full build compiles their current text. The
					// markers read next come from this build.
					Project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
					
					buf.append("<BuildResults>\n");
					// Passing true also returns subtypes of the problem marker type, such as Java
					// compile problems, from every resource in the project.
					IMarker[] problems = JavaProject.getResource().findMarkers("org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_INFINITE);
					for (int i = 0; i < problems.length; i++) {
						IMarker prob = problems[i];
						String FilePath = prob.getResource().getLocation().toOSString();
						buf.append("  <Problem>\n");
						buf.append("    <ID>"+prob.getId() + "</ID>");
						buf.append("    <Description>" + Utils.xmlFixValue(prob.getAttribute("message")) +"</Description>\n");
						buf.append("    <LineNo>" + Utils.xmlFixValue(prob.getAttribute("lineNumber")) +"</LineNo>\n");
						buf.append("    <FilePath>" + Utils.xmlFixValue(FilePath) +"</FilePath>\n");
						buf.append("  </Problem>\n");
					}
					buf.append("</BuildResults>");
					ret = buf.toString();

				} else if (cmd.compareTo("RefreshWorkspace") == 0) {
					workspace.getRoot().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
					
					
				} else if (cmd.compareTo("PreGenerate") == 0) {
					// Only saves the project's open editors; the reply is empty.
					IJavaProject proj = Utils.getProjectByName(Parms[1]);
					Utils.saveProject(proj);
				}
				else if (cmd.compareTo("PostGenerate") == 0) {
					String sProjectName = Parms[1];					
					String sTargetPath = Parms[2];
					// The file contents arrive as the fourth field, so any 0x1 character inside
					// them would cut the text at that point.
					String sFileContents =Parms[3];
					Utils.Log("Forward Generating File \""+sTargetPath+"\"");	
					IJavaProject proj = Utils.getProjectByName(sProjectName);
							
						
					IPackageFragment[] fragment = proj.getPackageFragments();
					for(int pf = 0; pf < fragment.length; pf++){
						if (fragment[pf].getKind() == IPackageFragmentRoot.K_SOURCE)
						{
							ICompilationUnit[] unit = fragment[pf].getCompilationUnits();
							for (int c = 0; c < unit.length; c++){
								String sFilePath = unit[c].getUnderlyingResource().getLocation().toString();
								// Paths are compared with backslashes and ignoring case, so the
								// client's target path must use that form.
								sFilePath = sFilePath.replace('/', '\\');
								if (sFilePath.compareToIgnoreCase(sTargetPath)==0){
									Utils.Log("File Located");
									// The unit is rewritten only when its text differs, so an
									// unchanged file is not committed again.
									if (unit[c].getBuffer().getContents().compareTo(sFileContents)!=0){
										if (!unit[c].isWorkingCopy()){
											// Becoming a working copy lets the buffer edit be
											// committed through JDT.
											unit[c].becomeWorkingCopy(null,null);
										}
										unit[c].getBuffer().setContents(sFileContents);
										// Passing true commits even when the file on disk is out
										// of sync with the workspace.
										unit[c].commitWorkingCopy(true,null);
										Utils.Log("Update made; File Committed");
									}
								}
							}
						}
					}
				
				
				} else if (cmd.compareTo("View")==0) {
					Searcher ui = new Searcher();
					ui.m_ProjectName = Parms[1];
					ui.m_CodeID = Parms[2];
					PlatformUI.getWorkbench().getDisplay().syncExec(ui);
					// A match gives OK. No match and no error give an empty reply, which the
					// client sees as just the terminator.
					if (ui.m_FoundOne) {
						ret = "<xml>OK</xml>";
					}
					else
						if (ui.m_Error.length() == 0)
							ret = "";
						else
							ret = "<Error>"+Utils.xmlFixValue(ui.m_Error)+"</Error>";
				} else if (cmd.compareTo("GetWorkspaceDetails") == 0) {
					StringBuffer buf = new StringBuffer();
					buf.append("<xml>");
													
					buf.append ("<Solution Name=\"");					
					// The Solution name is the workspace root's file-system location.
					buf.append(Utils.xmlFixValue(workspace.getRoot().getLocation().toString()));
					buf.append("\">");
					
					IJavaProject[] Projects = Utils.getProjects();
					for (int i = 0; i < Projects.length; i++) {
						IJavaProject proj = Projects[i];
						
						buf.append ("<Project Name=\"");
						buf.append (Utils.xmlFixValue(proj.getElementName()));
						buf.append ("\">");
						
						boolean bFound = false;
						
						IPackageFragmentRoot[] rootpackages = proj.getPackageFragmentRoots();
						// Only the first source folder of each project is reported. A project
						// without one reports its own location instead.
						for (int j = 0; j < rootpackages.length; j++) {
							if (rootpackages[j].getKind() == IPackageFragmentRoot.K_SOURCE) {
								buf.append("<Path>"+Utils.xmlFixValue(rootpackages[j].getUnderlyingResource().getLocation().toOSString())+"</Path>");
								bFound=true;
								break;
							}
						}
						if (!bFound)
							buf.append("<Path>"+Utils.xmlFixValue(proj.getProject().getLocation().toOSString()) +"</Path>");
						
						buf.append ("</Project>");
					}
					
					buf.append ("</Solution></xml>");				
					ret = buf.toString();
				} else if (cmd.compareTo("GetCurrentModel") == 0) {
					String ProjectName = Parms[1];
					IJavaProject proj = Utils.getProjectByName(ProjectName);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.newDocument();
					
					Element n = doc.createElement("CodeModel");
					// Inserting before null appends, so CodeModel becomes the document root that
					// FindNamespaceNode starts from.
					doc.insertBefore(n,null);
					
					IPackageFragment[] fragment = proj.getPackageFragments();
					for(int f = 0; f < fragment.length; f++){
						if (fragment[f].getKind() == IPackageFragmentRoot.K_SOURCE)
						{
							// Fragments are opened on demand so their compilation units can be
							// listed.
							if (!fragment[f].isOpen())
								fragment[f].open(null);
							if (fragment[f].isOpen()){
								if (fragment[f].getKind() == IPackageFragmentRoot.K_SOURCE){
									
									//Check it there's already a part of the namespace like this
									Element NamespaceNode = FindNamespaceNode(doc, fragment[f].getElementName());
									
									
									ICompilationUnit[] comps = fragment[f].getCompilationUnits();
									for (int c = 0; c < comps.length; c++){
										ASTParser parser = null;
										ASTNode node = null;
										
										
										
										// Once detected, the level is reused for every later unit
										// and command, because these fields live on the long-lived
										// thread.
										if (ParserVersionDetected) {
											parser = ASTParser.newParser(ParserVersion);
											
											parser.setSource(comps[c]);
											node = parser.createAST(null);
										} else {
											// Try JLS3 first and fall back to JLS2 if it is not supported
											ParserVersion = AST.JLS3;
											
											
											// If the JDT in use rejects JLS3, newParser throws and
											// the same unit is parsed at JLS2 instead.
											try {
												parser = ASTParser.newParser(ParserVersion);
												
												parser.setSource(comps[c]);
												node = parser.createAST(null);		
											} catch (Exception e) {
												ParserVersion = AST.JLS2;
												
												parser = ASTParser.newParser(ParserVersion);
												
												parser.setSource(comps[c]);
												node = parser.createAST(null);
											} 
											ParserVersionDetected = true;
										}
										
										
										// createAST on a compilation-unit source yields a
										// CompilationUnit by default, so the cast holds.
										CompilationUnit cu = (CompilationUnit)node;
										for (int i = 0; i < cu.types().size(); i++){
											AbstractTypeDeclaration t = (AbstractTypeDeclaration)cu.types().get(i);
											Element ClassNode;
										  	// Enums become Enum elements. Every other top-level
										  	// type, including interfaces and annotations, becomes
										  	// a Class element named by its simple name.
										  	if (t.getNodeType() == ASTNode.ENUM_DECLARATION)
												ClassNode = doc.createElement("Enum");
											else
												ClassNode = doc.createElement("Class");
											ClassNode.setAttribute("Name", t.getName().toString());
											
									        // GenFile holds the unit's file path with backslashes,
									        // the same form PostGenerate compares against.
									        Element GenFileNode = doc.createElement("GenFile");
									        String ThisPath = comps[c].getUnderlyingResource().getLocation().toString();
									        ThisPath = ThisPath.replace('/', '\\');
									        GenFileNode.insertBefore (doc.createTextNode(ThisPath), null);
									        ClassNode.insertBefore(GenFileNode, null);
											
									        // Types in the default package hang directly from
									        // CodeModel.
									        if (NamespaceNode == null)
									        	doc.getFirstChild().appendChild(ClassNode);
									        else
									        	NamespaceNode.insertBefore(ClassNode, null);
										}
									}
								}
							}
						}				
					}
					// Serialising from the root element with stripping drops the XML declaration
					// the transformer writes first.
					ret = getXML(doc.getFirstChild(), true);
					Utils.Log(ret);
					
				} else {
					// Unknown commands are echoed in an Error reply, escaped for XML.
					ret = "<Error>Invalid Command: "+Utils.xmlFixValue(cmd)+"</Error>";
				}
			}catch (Exception e) {
				Utils.Log("Exception Occured");
				// Separators are replaced with commas so the echoed command is readable in the
				// error text.
				CmdLine = CmdLine.replace(SeparatorChar, ',');
				ret = "<Error>" + Utils.xmlFixValue(CmdLine +"\r\n\r\n"+Utils.ErrMsg(e)) + "</Error>";
			}
			return ret + "###";
		}
		
		/**
		 * Serialises a DOM node with an identity Transformer into a string. With bStripPI it
		 * returns the text from the first "<CodeModel>" onward, removing the declaration before
		 * it. Any failure yields an empty string, which ProcessCommand passes on as an empty
		 * reply.
		 */
		private String getXML(Node theNode, boolean bStripPI){
	    	try{
	        	TransformerFactory oTFactory = TransformerFactory.newInstance();
	        	Transformer oTransformer = oTFactory.newTransformer();
	
	        	StringWriter sw = new StringWriter();
	        	
	        	StreamResult resultsw = new StreamResult(sw);
	        	DOMSource oSrc = new DOMSource(theNode);
	
	        	oTransformer.transform(oSrc, resultsw);
		       	
				String sXML = sw.toString();
		  		if (bStripPI){
					int i = sXML.indexOf("<CodeModel>");
		  		
		  			return sXML.substring(i);
		  		}
		  		else        
		  			return sXML;
	    	}catch(Exception e){
	    		return "";
	    	}
	    }		
	}
}
