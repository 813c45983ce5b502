/*
 * Static helpers for configuration values that point at files: pulling a path out of a $file{...}
 * wrapper, and checking path strings before they are used.
 */
package com.talrero.is.util;

import com.talrero.is.vault.spi.VaultConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FilePath implements VaultConstants {

  public static String fetchAbsoluteValue(String value) {
    // The prefix match ignores case, and the value must contain a closing brace after it.
    if (value != null && value.toLowerCase().startsWith("$file{"))  {

      // For $FILE{"/certs/ca.pem"} this takes the text between the prefix and the last brace, and
      // the next line strips the quotes, giving /certs/ca.pem.
      String filePath =
          value.substring("$file{".length(), value.lastIndexOf("}"));
      return filePath.replaceAll("\"", "");
    }
    return null;
  }

  /**
   * 
   * @param pathString
   * @return true if the string is valid path, and not a folder.
   */
  public static boolean isValidPath(String pathString) {
    try {
      Path path = Paths.get(pathString);
      // Paths that do not exist also pass, since only existing directories are rejected, and a
      // null or unparsable string gives false.
      return !Files.isDirectory(path);
    } catch (Exception ex) {
      return false;
    }
  }
  
  public static boolean isValidTlsCertPath(String pathString) {
	  try {
		  // Only the .pem and .crt suffixes are accepted, in any letter case.
		  if(pathString != null){
		      if (pathString.toLowerCase().endsWith(".pem"))
		            return true;
		        if (pathString.toLowerCase().endsWith(".crt"))
		          return true;
		  }
	      return false;	      
	    } catch (Exception ex) {
	      return false;
	    }
  }
}
