/*
 * Runnable for the display thread that launches, in run mode, a launch configuration whose Java
 * project attribute equals m_ProjectName. When several match, the last listed is used. No match
 * gives m_Result NoConfig, and exceptions go to m_Error.
 */
package eclipse;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;

class RunProject implements Runnable {
	 public String m_ProjectName;
	 public String m_Error="";
	 public String m_Result="";
	 
	 public void run() {
		 ILaunchConfiguration FoundConfig = null;
		 try{
			 ILaunchManager lm=DebugPlugin.getDefault().getLaunchManager();
			 
			 ILaunchConfiguration[] lcs= lm.getLaunchConfigurations();
			 for(int i=0;i<lcs.length;i++){
				 // Configurations without the attribute compare as an empty string and never match
				 // a non-empty name.
				 if (lcs[i].getAttribute("org.eclipse.jdt.launching.PROJECT_ATTR","").compareTo(m_ProjectName)==0){
					 FoundConfig = lcs[i];
				 }
			 }
			 if (FoundConfig == null) {
				 m_Result = "NoConfig";
			 } else {
				 FoundConfig.launch("run",new NullProgressMonitor());
			 }
			 
			 
		 }catch (Exception e) {
			 m_Error = Utils.ErrMsg(e);
		 }
	 }
}
