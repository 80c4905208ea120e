/*
 * Selects the element in the Package Explorer, then opens it in a Java editor and reveals it
 * there. Any exception is caught and its text stored in m_Error. ViewSearchRequestor runs this on
 * the display thread with syncExec and reads m_Error afterwards.
 */
package eclipse;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.ISetSelectionTarget;

class ShowJavaElement implements Runnable
{
	public String m_Error = "";
	IJavaElement m_ElementToShow;
	
	public void run()
	{
		try
		{
			// reveal the element in the PackageExplorer
			ISetSelectionTarget sst = (ISetSelectionTarget)Utils.getWorkbenchPage().findView("org.eclipse.jdt.ui.PackageExplorer");
			// A closed Package Explorer is only logged, and the editor still opens.
			if (sst!=null)
			{
				ISelection sel = new StructuredSelection(m_ElementToShow);
				sst.selectReveal(sel);
			}
			else
			{
				Utils.Log("PackageExplorer not found");
			}

			// open the editor
			IEditorPart ed = JavaUI.openInEditor(m_ElementToShow);
			
			JavaUI.revealInEditor(ed, m_ElementToShow);
		}
		catch(Exception e)
		{
			m_Error = Utils.ErrMsg(e);
		}
    }
}
