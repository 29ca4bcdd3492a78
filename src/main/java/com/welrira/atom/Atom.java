package com.welrira.atom;

import com.welrira.utils.SaveOutput;

import java.awt.EventQueue;
import java.io.File;

/******************************************************************************/
/**
* Starts Atom. Without a definition file the setup wizard runs first,
* otherwise the application opens straight away.
*/
/******************************************************************************/
class Atom
{
  /****************************************************************************/
  /**
   * Arguments: /log=FILE writes the program's output to FILE; any other
   * argument names the definition file (default Atom.properties in the
   * working directory).
   */
  /****************************************************************************/
  public static void main(String[] args)
  {
    String definitionFile = "Atom.properties";

    // Arguments are read in order, so with several non-log arguments the last one names the
    // definition file.
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].startsWith("/log="))
      {
        try
        {
          // substring(5) drops the five characters of "/log=", so "/log=out.txt" writes the output
          // to out.txt.
          SaveOutput.start(args[i].substring(5));
          // This line is reached only when start returns normally, so a log file that cannot be
          // opened leaves Params.logFile as it was.
          Params.logFile = true;
        }
        catch (Exception ex)
        {
          System.err.println("Log file " + args[i].substring(5) + ": " + ex.getMessage());
        }
      }
      else
        definitionFile = args[i];
    }

    // The wizard writes the definition file to this name when it finishes.
    Params.definitionFile = definitionFile;

    // The anonymous Runnable can use only a final local, so the name is copied into one.
    final String file = definitionFile;
    // The window is built on the event dispatch thread, as Swing requires.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        if (!new File(file).exists())
          new Setup((byte) 0, file);
        else
          new Application((byte) 0, file);
      }
    });
  }
}
