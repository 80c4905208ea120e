/*
 * Runnable for the display thread that brings the workbench forward and, given a project and
 * marker ID, opens the marked file in a Java editor with the marked text selected. With no project
 * it only brings the window forward. Failures, such as a missing attribute or an editor that is
 * not a text editor, are stored in m_Error for the caller to read after syncExec.
 */
package eclipse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

class FindMarker implements Runnable {
	public long m_ID;
	public String m_Error="";
	public IJavaProject m_Project;
	
	public void run() {
		Utils.Log("ShowProblem: "+m_ID);
		try{
			
			if (m_Project == null)
			{
				Utils.BringToForeground();
				return;
			}
			Utils.Log("Project is null: "+(m_Project == null));
			IMarker[] Markers = m_Project.getResource().findMarkers("org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_INFINITE);
			IMarker Marker = null;
			// Every marker is checked without stopping, so with repeated IDs the last match wins.
			// No match does nothing.
			for (int i = 0; i < Markers.length; i++)
			{
				if (Markers[i].getId() == m_ID)
					Marker = Markers[i];
			}
			if (Marker != null)
			{
				Utils.BringToForeground();
				Utils.Log("Open the editor");
				IFile f = (IFile)Marker.getResource();
				IJavaElement u = JavaCore.createCompilationUnitFrom(f);
				IEditorPart ed = JavaUI.openInEditor(u);
				Utils.Log("Highlight the problem");
				ITextEditor te = (ITextEditor)ed;
				
				Utils.Log("ed is null:"+(ed==null));
				
				int CharStart = Integer.parseInt(Marker.getAttribute("charStart").toString());
				int CharEnd = Integer.parseInt(Marker.getAttribute("charEnd").toString());
				
				// The selection length is charEnd minus charStart; for example, 120 and 134 select
				// 14 characters.
				te.selectAndReveal(CharStart, CharEnd-CharStart);
			
			}
		} catch (Exception e) {
			m_Error = Utils.ErrMsg(e);
		}
	}
}
