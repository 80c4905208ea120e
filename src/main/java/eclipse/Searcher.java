package eclipse;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;

/**
 * Results are reported through m_FoundOne and m_Error because run() cannot throw checked
 * exceptions; any failure ends up in m_Error.
 */
class Searcher implements Runnable
{
	public String m_Error = "";
    String m_CodeID;
	String m_ProjectName;
	public boolean m_FoundOne;
	
	public void run()
	{
		try
		{
			IJavaElement Project = Utils.getProjectByName(m_ProjectName);
			IJavaElement[] Projects = {Project};
			IJavaSearchScope scope = SearchEngine.createJavaSearchScope(Projects, false);
			SearchEngine s = new SearchEngine();
			ViewSearchRequestor Requestor = new ViewSearchRequestor();
			
			Requestor.simpleMatchName = "";
			
			Utils.Log("CodeID from EA: "+m_CodeID);

			// An empty id never enters the scan loop, so the kind stays at -1, and it then fails
			// at charAt(0); that exception is caught into m_Error.
			String CodeID = m_CodeID;

			//set defaults for search engine
			int SearchForType = -1;
			
		

			//determine what sort of name we have from the fully qualified name
			for(int i = CodeID.length()-1; (i >= 0) && (SearchForType < 0); i--)
			{
				char c = CodeID.charAt(i);
				
				// The rightmost marker decides the kind. Any other character sets -2, which is
				// still negative, so scanning goes on. With no marker at all, the kind stays
				// negative.
				switch(c)
				{
					case '#':
						SearchForType = IJavaSearchConstants.TYPE;
						break;
					case '@':
						SearchForType = IJavaSearchConstants.PACKAGE;
						break;
					case '%':
						SearchForType = IJavaSearchConstants.METHOD;

						// search for constructors separately, so that a constructor
						// name isn't matched with the class name
						{
							//if the class matches the method, it's likely a constructor
							String MethodName = CodeID.substring(i + 1);
							String MethodBaseName = MethodName;
							String ClassBaseName = "";
							int FirstBracketPos =  MethodName.indexOf("(");

							// A name without an argument list is always treated as a regular
							// method.
							if(FirstBracketPos != -1)
							{
								// cut up to the first arguments bracket (
								MethodBaseName = MethodBaseName.substring(0,
										FirstBracketPos);
								
								int ClassSymbolPos = CodeID.lastIndexOf("#");
								if(ClassSymbolPos != -1)
								{
									ClassBaseName = CodeID.substring(ClassSymbolPos + 1, i);
								}
								
								// E.g. "@pkg#Foo%Foo(int)" gives method "Foo" and class "Foo", so
								// it becomes a constructor search for "@pkg#Foo". "Foo(int)" is
								// kept so the requestor filters matches by label.
								if(MethodBaseName.compareTo(ClassBaseName) == 0)
								{
									//its probably a constructor
									Requestor.simpleMatchName = MethodName;
									SearchForType = IJavaSearchConstants.CONSTRUCTOR;
									CodeID = CodeID.substring(0, i);
								}
								else
								{
									// a regular method
									SearchForType = IJavaSearchConstants.METHOD;
								}
							}
							else
							{
								// a regular method
								SearchForType = IJavaSearchConstants.METHOD;
							}
						}

						break;
					case '$'://its a field 
						SearchForType = IJavaSearchConstants.FIELD;
						break;
					default:
						SearchForType = -2;
						break;
				}
			}

			// attempts to find the class the field or method lives in
			// and narrows the search scope to it
			if (
				(SearchForType == IJavaSearchConstants.METHOD) ||
				(SearchForType == IJavaSearchConstants.FIELD)
				)
			{
				// find the class that the field or method belongs to
				int ClassSymbolPos = CodeID.lastIndexOf("#");
				int FeaturePos = -1;
				if (SearchForType == IJavaSearchConstants.METHOD) 
					FeaturePos = CodeID.indexOf("%");
				if (SearchForType == IJavaSearchConstants.FIELD) 
					FeaturePos = CodeID.indexOf("$");
				// Both a class marker and a member marker are needed; otherwise the scope stays
				// the whole project.
				if (ClassSymbolPos != -1 && FeaturePos != -1)
				{
					// get the "class" portion of the ("package.subpackage.class#member") name

					String searchCodeForClass = CodeID.substring(0, FeaturePos);
					// replace @->dots,
					searchCodeForClass = searchCodeForClass.replace('@', '.');
					// replace #->dots,
					searchCodeForClass = searchCodeForClass.replace('#', '.');
					// replace %->dots,
					searchCodeForClass = searchCodeForClass.replace('%', '.');
					// replace $->dots,
					searchCodeForClass = searchCodeForClass.replace('$', '.');
					//fix up the period syntax into the jdt standard
					if (searchCodeForClass.charAt(0) == '.')
						searchCodeForClass = searchCodeForClass.substring(1);
					//set up the search pattern for searching for classes
					SearchPattern patternForClass = SearchPattern.createPattern(searchCodeForClass, IJavaSearchConstants.TYPE, IJavaSearchConstants.DECLARATIONS, SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE);
					if (patternForClass != null) {
						//init the search engine
						SearchEngine searchEngineForClass = new SearchEngine();
						//init the EA requestor
						ClassSearchRequestor requestorWithoutDisplay = new ClassSearchRequestor();
						//setup what variables the requestor is looking for
						requestorWithoutDisplay.foundElement = null;
						// E.g. "@pkg#Foo%bar()" gives class pattern "pkg.Foo" and simple name
						// "Foo".
						requestorWithoutDisplay.simpleMatchName = CodeID.substring(ClassSymbolPos + 1, FeaturePos);
						//do the search
						searchEngineForClass.search
							(
								patternForClass,
								new SearchParticipant[] {SearchEngine.getDefaultSearchParticipant()},
								scope,
								requestorWithoutDisplay,
								new NullProgressMonitor()
							);
						//update the scope so it will be only the choosen class
						if (requestorWithoutDisplay.foundElement != null) {
							IJavaElement[] elements = {requestorWithoutDisplay.foundElement};
							scope = SearchEngine.createJavaSearchScope(elements, false);
						}
					}
				}
			}

			
			//change the search string to an eclipse specific one (no @, #, %, $)
			CodeID = CodeID.replace('@', '.');
			CodeID = CodeID.replace('#', '.');
			CodeID = CodeID.replace('%', '.');
			CodeID = CodeID.replace('$', '.');
			//fix up the period syntax into the jdt standard
			if(CodeID.charAt(0) == '.')
			{
				// Ids starting with '@' leave a leading dot here, which JDT names don't take.
				CodeID = CodeID.substring(1);
			}
				
			Utils.Log("Searching for: "+CodeID);
			Utils.Log("With type: "+SearchForType );
			
			SearchPattern pattern = SearchPattern.createPattern(
				CodeID,
				SearchForType,
				IJavaSearchConstants.DECLARATIONS,
				SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE);
			
			if(pattern == null)
			{
				System.err.println("Invalid pattern");
			}
			// The requestor shows each match as it arrives, so several matches open several
			// editors.
			s.search(
				pattern,
				new SearchParticipant[] {SearchEngine.getDefaultSearchParticipant() },
				scope,
				Requestor,
				new NullProgressMonitor()
				);
			m_FoundOne = Requestor.m_FoundOne;

			if (m_FoundOne) {
				// The window is raised only when something was shown.
				Utils.BringToForeground();
			}

		}
		catch(Exception e)
		{
			m_Error = Utils.ErrMsg(e);
		}
	}
		
}
