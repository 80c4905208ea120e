package eclipse;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ui.JavaElementLabelProvider;

class ClassSearchRequestor extends SearchRequestor
{
	public String m_Error = "";
	public boolean m_FoundOne = false;
	int element_show_type;
	public String simpleMatchName = "";
	public IJavaElement foundElement;

	public void acceptSearchMatch(SearchMatch Match)
	{
		try
		{
			IJavaElement element = (IJavaElement)Match.getElement();

			//the java element retrieved from a search does *not* have
			//a correct name accessor, so its label is compared instead.
			String labelString = new JavaElementLabelProvider().getText(element);

			// With no name set, nothing is recorded.
			if(!simpleMatchName.equalsIgnoreCase(""))
			{
				// Case-sensitive exact match; each later match overwrites foundElement, so the
				// last one wins.
				if(simpleMatchName.compareTo(labelString) == 0)
				{
					foundElement = element;
				}
			}
			
		}
		catch(Exception ex)
		{
			// Kept as text so the search goes on; a later failure overwrites it.
			m_Error = Utils.ErrMsg(ex);
		}
	}		
}
