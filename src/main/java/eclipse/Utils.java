/*
 * Static helpers shared by the search and display classes: optional logging, finding the main
 * shell and the first workbench page, looking up a Java project by name, committing working
 * copies, formatting exception text and escaping XML values.
 */
package eclipse;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

class Utils
{
	private static Logger m_Logger;
	public static boolean m_EnableLogging = false;
	
	public static void Log(String s)
	{
		// Logging is off by default, and the Logger is created lazily on the first call made while
		// it is enabled.
		if (!m_EnableLogging) return;
		
		if (m_Logger==null)
			m_Logger = new Logger();

		m_Logger.Log(s);
	}

	/* Returns the first visible SWT Shell we find,
	 * assumed to be the main shell
	 */
	static Shell GetMainShell()
	{
		// The shell array is fetched again on every pass, and the result is null when no shell is
		// visible.
		for(int i = 0; i < PlatformUI.getWorkbench().getDisplay().getShells().length; i++)
		{
			Shell sh = PlatformUI.getWorkbench().getDisplay().getShells()[i];
			if(	sh.isVisible() )
				return sh;
		}
		return null;
	}
		
	static void BringToForeground()
	{
		// The shell is restored from minimized before it is forced active, and GetMainShell is
		// evaluated separately for each step.
		GetMainShell().setMinimized(false);
		GetMainShell().forceActive();
	}
	
	static IWorkspaceRoot getWorkspaceRoot()
	{
        return ResourcesPlugin.getWorkspace().getRoot();
	}

	static IJavaModel getJavaModel()
	{
		return JavaCore.create(getWorkspaceRoot());
	}

	/*
	 * Gets the first page of the first window
	 */
	static IWorkbenchPage getWorkbenchPage()
	{
        // This needs at least one open window that has at least one page, because both arrays are
        // indexed at 0.
        IWorkbenchWindow w = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return w.getPages()[0];
	}

	/*
	 * Gets the Java projects of the workspace, or null on failure
	 */
	static IJavaProject[] getProjects()
	{
		try
		{
			return Utils.getJavaModel().getJavaProjects();
		}
		catch( JavaModelException e )
		{
			System.err.println("getProjects(): "+e.getMessage());
			return null;
		}
	}

	static IJavaProject getProjectByName( String Name )
	{
		IJavaProject[] projects = getProjects();
		// Names must match exactly and case-sensitively, so "Demo" does not match "demo", and null
		// is returned when no project matches.
		for( int i = 0; i < projects.length; i++ )
		{
            IJavaProject proj = projects[i];
			if( proj.getElementName().compareTo( Name ) == 0 )
				return proj;
		}
		return null;
	}
		
	/* Commit the working copies of the project's source files
	 */
	static void saveProject( IJavaProject proj )
	{
		try
		{
			IPackageFragment[] fragments = proj.getPackageFragments();
			for(int i = 0; i < fragments.length; i++)
			{
				IPackageFragment fragment = fragments[i];
				// Binary fragments are skipped, and only compilation units that are currently
				// working copies are committed, with force set to true.
				if(fragment.getKind() == IPackageFragmentRoot.K_SOURCE)
				{
					ICompilationUnit[] files = fragment.getCompilationUnits();
					for(int j = 0; j < files.length; j++)
					{
						ICompilationUnit srcFile = files[j];
						if(srcFile.isWorkingCopy())
						{
							Log("Commit Working Copy "+srcFile.getResource().getLocation());
							srcFile.commitWorkingCopy(true, new NullProgressMonitor());
						}
					}
				}
			}
		} catch( JavaModelException x )
		{
			System.err.println("saveProject(): "+x.getMessage());
		}
	}
	
	static String ErrMsg(Exception e)
	{
		// The result is toString plus the top stack frame, e.g. "java.lang.IllegalStateException:
		// x\r\n  at: A.b(A.java:10)", so the stack trace must not be empty.
		return (e.toString()+"\r\n  at: "+e.getStackTrace()[0].toString());
	}

	//Escapes a value for saving in XML
	static String xmlFixValue(String s)
	{
		// "&" is replaced first so that the ampersand added by "&lt;" is not escaped again, and
		// ">" and quotes are left as they are.
		s = s.replaceAll("&", "&amp;" );
		s = s.replaceAll("<", "&lt;" );
		return s;
	}
	
	static String xmlFixValue(Object obj)
	{
		// String.valueOf turns a null object into "null" before it is escaped.
		return xmlFixValue( String.valueOf( obj ) );
	}
	
}
