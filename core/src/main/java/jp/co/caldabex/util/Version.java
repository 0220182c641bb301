/*
 * Lists facts about a jar named on the command line: either the manifest main attributes whose
 * names start with a fixed prefix, or a table of every non-directory entry with its size,
 * timestamp, a revision string and its name. main turns the arguments into a map, the constructor
 * opens the jar, and one of the two print methods runs before close releases it. For the table, a
 * private class loader reads every class's bytes up front, and each Entry takes its revision from
 * a manifest attribute, a per-entry attribute or a static field of the loaded class. Entry formats
 * its timestamp with the outer date and format fields.
 */
package jp.co.caldabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class Version {
    public static final String revision = "$Revision: 1.2 $";

    private static final String prefix = "smx-";
    private static final String defrev = "revision";

    private final JarFile file;
    private final Map map;

    /**
     * Every Entry constructor overwrites this instance before formatting, so it only ever holds
     * the most recent entry's time.
     */
    private Date date = new Date( 0L );
    private SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" );

    public static void main( String[] args ) throws IOException {
        Map argsmap = getArgsMap( args );
        if( argsmap == null ) {
            System.out.println( "Version [options] jarfile" );
            System.out.println( "Options:" );
            System.out.println( "  -r[<revisionkey>]  display revision (default 'revision')" );
            return;
        }

        Version ver = new Version( argsmap );
        if( ver.map.get( "-r" ) != null ) ver.printRevision();
        else                              ver.printProperties();
        ver.close();
    }

    /**
     * Returns null, which makes main print usage, when there are no arguments, when any argument
     * but the last does not start with -r, or when -r is given twice. Otherwise the last argument
     * is the jar path. For example {"-rrev", "a.jar"} gives -r=rev, {"-r", "a.jar"} gives
     * -r=revision, and {"a.jar"} gives only jarfile.
     */
    private static Map getArgsMap( String[] args ) {
        if( args == null || args.length < 1 ) return null;
        HashMap map = new HashMap( args.length );
        int i = 0;
        for( int opt_max = args.length - 1; i < opt_max; i++ ) {
            if( !args[i].startsWith( "-r" ) ) return null;
            if( map.containsKey( "-r" ) ) return null;
            String rev;
            if( args[i].length() == 2 ) rev = defrev;
            else                        rev = args[i].substring( 2, args[i].length() );
            map.put( "-r", rev );
        }
        // After the loop i equals args.length - 1, the last argument.
        map.put( "jarfile", args[i] );
        return map;
    }

    public Version( Map map ) throws IOException {
        // Expects the map from getArgsMap; the opened jar stays open until close is called.
        this.file = new JarFile( (String)map.get( "jarfile" ) );
        this.map  = map;
    }

    /**
     * Returns null when the jar has no manifest or reading it fails; otherwise only the main
     * attributes whose names start with the prefix, keyed by the attribute name's text.
     */
    public Properties getProperties() {
        Manifest mani = null;
        try { mani = file.getManifest(); }
        catch( IOException ex ) {}
        if( mani == null ) return null;

        Set set = mani.getMainAttributes().entrySet();
        Map.Entry[] entry = (Map.Entry[])set.toArray( new Map.Entry[set.size()] );
        Properties prop = new Properties();
        for( int i = 0; i < entry.length; i++ ) {
            String name = entry[i].getKey().toString();
            if( name.startsWith( prefix ) )
                prop.setProperty( name, (String)entry[i].getValue() );
        }
        return prop;
    }

    public void printProperties() {
        Properties prop = getProperties();
        if( prop == null ) return;

        // Index 0 holds the widest key and index 1 the widest value, used to size the padding
        // buffer.
        int[] max = new int[2];
        Enumeration enume = prop.keys();
        while( enume.hasMoreElements() ) {
            String key = (String)enume.nextElement();
            String value = prop.getProperty( key );
            if( max[0] < key.length() )   max[0] = key.length();
            if( max[1] < value.length() ) max[1] = value.length();
        }
        char[] space = getSpace( max );

        StringBuffer sb = new StringBuffer();
        enume = prop.keys();
        while( enume.hasMoreElements() ) {
            sb.delete( 0, sb.length() );
            String key = (String)enume.nextElement();
            sb.append( key );
            // Pads each key to the widest key. With a widest key of 12 and a key of length 8, four
            // spaces come before the colon. Lines come out in the Properties enumeration order,
            // not sorted.
            sb.append( space, 0, max[0]-key.length() );
            sb.append( ": " );
            sb.append( prop.getProperty( key ) );
            System.out.println( sb.toString() );
        }
    }

    private void printRevision() {
        String rev = (String)map.get( "-r" );
        // Building the loader reads the bytes of every class in the jar before any row is made.
        ClassLoader loader = new JarClassLoader( file );

        ArrayList list = new ArrayList();
        // Widths of the size, time, revision and name columns, in that order.
        int[] max = new int[4];

        Enumeration enume = file.entries();
        while( enume.hasMoreElements() ) {
             JarEntry jarentry = (JarEntry)enume.nextElement();
             if( jarentry.isDirectory() ) continue;
             Entry entry = new Entry( jarentry, rev, loader );
             list.add( entry );

             if( max[0] < entry.size.length() ) max[0] = entry.size.length();
             if( max[1] < entry.time.length() ) max[1] = entry.time.length();
             if( max[2] < entry.rev. length() ) max[2] = entry.rev.length();
             if( max[3] < entry.name.length() ) max[3] = entry.name.length();
        }

        char[] space = getSpace( max );

        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < list.size(); i++ ) {
            Entry entry = (Entry)list.get( i );
            sb.delete( 0, sb.length() );
            // Right-aligns the size with one extra leading space: with a widest size of 5 and size
            // "120", three spaces are appended. The time and revision columns are aligned the same
            // way, and the name, being last, is not padded.
            sb.append( space, 0, max[0]-entry.size.length()+1 );
            sb.append( entry.size );
            sb.append( space, 0, max[1]-entry.time.length()+1 );
            sb.append( entry.time );
            sb.append( space, 0, max[2]-entry.rev.length()+1 );
            sb.append( entry.rev );
            sb.append( ' '  );
            sb.append( entry.name );
            System.out.println( sb.toString() );
        }
    }

    /**
     * Returns a run of spaces one longer than the largest width. For {5, 23, 16, 20} it has 24
     * chars, so every pad of width - length + 1 fits.
     */
    private char[] getSpace( int[] max ) {
        int size = 0;
        for( int i = 0; i < max.length; i++ )
            if( size < max[i] ) size = max[i];
        size++;
        char[] ch = new char[size];
        for( int i = 0; i < size; i++ ) ch[i] = ' ';
        return ch;
    }

    public void close() throws IOException {
        file.close();
    }

    private final class Entry {
        public static final String revision = "$Revision: 1.2 $";

        private final String size;
        private final String time;
        private final String rev;
        private final String name;

        Entry( JarEntry entry, String revisionkey, ClassLoader loader ) {
            // getSize gives -1 when the size is unknown, so "-1" is printed; the int cast keeps
            // only the low 32 bits of larger sizes.
            size = Integer.toString( (int)entry.getSize() );

            date.setTime( entry.getTime() );
            time = format.format( date );

            rev = getRevision( entry, revisionkey, loader );
            name = entry.getName();
        }

        /**
         * The manifest entry uses the prefixed main attribute, a class file uses the static field
         * named by the key, and any other entry uses its own prefixed per-entry attribute. "-"
         * stands for no revision found.
         */
        private String getRevision( JarEntry entry, String revisionkey, ClassLoader loader ) {
            String name = entry.getName();

            if( name.equals( JarFile.MANIFEST_NAME ) ) {
                Manifest mani = null;
                try { mani = file.getManifest(); }
                catch( IOException ex ) {}
                if( mani != null ) {
                    String rev = mani.getMainAttributes().getValue( prefix + revisionkey );
                    if( rev != null ) return rev;
                }
            } else if( name.endsWith( ".class" ) ) {
                // read the revision constant from the class itself
                int ix = name.length() - ".class".length();
                String className = name.substring( 0, ix ).replace( '/', '.' );
                try {
                    // loadClass asks the parent loader first, so a class with the same name on the
                    // parent's path is read from there, not from the jar.
                    Class cls = loader.loadClass( className );
                    Field fld = cls.getDeclaredField( revisionkey );
                    fld.setAccessible( true );
                    // Reading a static field initializes the class, which runs its static
                    // initializers. An instance field (null target) or a non-String value raises
                    // an exception that the last catch turns into "-".
                    String rev = (String)fld.get( null );
                    if( rev == null ) return "-";
                    else return rev;
                } catch( Error er ) {
                    // Linkage problems such as a missing dependency show up as the error's text in
                    // the revision column.
                    return er.toString();
                } catch( SecurityException ex ) {
                    return ex.toString();
                } catch( Exception ex ) {
                    return "-";
                }
            } else {
                Attributes attr = null;
                try { attr = entry.getAttributes(); }
                catch( IOException ex ) {}
                if( attr != null ) {
                    String rev = attr.getValue( prefix + revisionkey );
                    if( rev != null ) return rev;
                }
            }
            return "-";
        }
    }

    private final class JarClassLoader extends ClassLoader {
        public static final String revision = "$Revision: 1.2 $";

        /**
         * Maps each dotted class name to its raw bytes as read from the jar.
         */
        private final HashMap map = new HashMap();

        JarClassLoader( JarFile file ) {
            Enumeration enume = file.entries();
            while( enume.hasMoreElements() ) {
                JarEntry entry = (JarEntry)enume.nextElement();
                loadClassBytes( file, entry );
            }
        }

        protected Class findClass( String name ) throws ClassNotFoundException {
            int ix = name.lastIndexOf( '.' );
            // For a class in the default package the whole name is passed as the package name.
            String pkgName = ( ix == -1 ) ? name : name.substring( 0, ix );
            SecurityManager sm = System.getSecurityManager();
            if( sm != null )
                sm.checkPackageDefinition( pkgName );
            // The bytes are removed when defined. Later requests for the same name are served by
            // loadClass's check for already-loaded classes, so they do not reach this method.
            byte[] buf = (byte[])map.remove( name );
            if( buf != null )
                return defineClass( name, buf, 0, buf.length, null );
            throw new ClassNotFoundException( name );
        }

        /**
         * A read failure leaves the class out of the map, so a later load throws
         * ClassNotFoundException and its revision shows "-".
         */
        private void loadClassBytes( JarFile file, JarEntry entry ) {
            if( entry.isDirectory() ) return;
            String name = entry.getName();
            if(!name.endsWith( ".class" ) ) return;
            int ix = name.length() - ".class".length();
            String className = name.substring( 0, ix ).replace( '/', '.' );
            InputStream in = null;
            try {
                in = file.getInputStream( entry );
                byte[] buf = getClassBytes( in );
                map.put( className, buf );
            } catch( IOException ex ) {
            } finally {
                try { if( in != null ) in.close(); }
                catch( IOException ex ) {}
            }
        }

        private byte[] getClassBytes( InputStream in ) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            while( ( c = in.read() ) != -1 ) out.write( c );
            return out.toByteArray();
        }
    }
}
