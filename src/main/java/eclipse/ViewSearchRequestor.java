package eclipse;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.ui.PlatformUI;

class ViewSearchRequestor extends SearchRequestor
{
	public String m_Error = "";
	public boolean m_FoundOne = false;

	// when set, only elements whose label equals this name are shown
	public String simpleMatchName = "";
	
	/**
	 * The search engine calls this once per match.
	 */
	public void acceptSearchMatch(SearchMatch Match)
	{
		try
		{
			IJavaElement e = (IJavaElement)Match.getElement();
			ShowJavaElement ShowIt = new ShowJavaElement();
			ShowIt.m_ElementToShow = e;

			// allow for direct matches instead of only first-partial matches
			if(!simpleMatchName.equalsIgnoreCase(""))
			{
				//the java element retrieved from a search does *not* have
				//a correct name accessor, so its label is compared instead.
				String labelString = new JavaElementLabelProvider().getText(e);

				// Case-sensitive exact comparison against the label; elements that don't match
				// aren't shown.
				if(simpleMatchName.compareTo(labelString) == 0)
				{
					// syncExec blocks until ShowIt has run on the UI thread, so its m_Error can be
					// read right after.
					PlatformUI.getWorkbench().getDisplay().syncExec(ShowIt);
				}
			}
			else
			{
				PlatformUI.getWorkbench().getDisplay().syncExec(ShowIt);
			}
			
			if(ShowIt.m_Error.length() != 0)
				m_Error = ShowIt.m_Error;
			else
				m_FoundOne = true;
		}
		catch(Exception ex)
		{
			m_Error = Utils.ErrMsg(ex);
		}
	}		
}
