/*
 * Represents one entry in a browsable tree of computers, drives, folders and files, linked by
 * parent references and child lists that callers build through addChild. The constructor
 * normalizes the raw name it receives. Children of a Computer node become Drive nodes, parsed from
 * either a network-share path or a semicolon-separated drive record. Folders whose name begins
 * with the parent's path are cut to the remainder, and files get a type from their extension.
 * Static helpers build side-file paths that renameTo and moveTempFiles keep in step with the node,
 * while a static registry and static key fields are shared by all nodes.
 */
package com.brivetia.skanappplus;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileNode implements LabeledItem
{
    /**
     * Shared by every node. addNode does not check for duplicates, and removeNode drops the first
     * entry equal to the node, which for this class means the same object.
     */
    private static List<FileNode> registry = new ArrayList<FileNode>();

    private FileNodeType nodeType;
    private String name;
    private String path;
    private FileNode parent;
    private List<FileNode> children;
    private DriveType driveType;
    private boolean loaded;
    private boolean enabled;
    private int sortOrder;
    private UUID uuid;
    private byte[] data;
    private Bitmap thumbnail = null;
    private boolean modified = false;
    private FileType fileType = FileType.None;
    private String note = "";
    private boolean checked = false;
    private boolean hidden = false;
    public Object tag = null;
    private boolean deleted = false;
    private String relativePath = null;
    public String displayName = null;
    public String sourcePath = null;
    public String storagePath = null;
    /**
     * Switched to a backslash in the constructor when the path contains one, so Windows-style
     * paths are rebuilt with that separator.
     */
    private String separator = File.separator;

    private String computerName;
    private String networkShare;

    public FileNode( String name, String path, FileNodeType nodeType, FileNode parent)
    {
        this.name = name;
        this.path = path;
        this.nodeType = nodeType;
        this.parent = parent;
        this.loaded = false;
        this.enabled = true;
        if( (this.path != null) && ( !this.path.isEmpty()) && ( this.path.contains( "\\")))
            this.separator = "\\";
        if( this.nodeType == FileNodeType.File)
        {
            // The match is case-insensitive, so Scan.JPEG gets JPEG; names with any other
            // extension keep FileType.None.
            if( name.toLowerCase().endsWith( ".pdf"))
                this.fileType = FileType.PDF;
            else if( name.toLowerCase().endsWith( ".jpg")||name.toLowerCase().endsWith( ".jpeg" ))
                this.fileType = FileType.JPEG;
            else if( name.toLowerCase().endsWith( ".3gp") || name.toLowerCase().endsWith( ".ogg"))
                this.fileType = FileType.Audio;
        }
        if( nodeType == FileNodeType.Computer)
            this.computerName = name;
        else if( (parent != null) && (parent.getNodeType() == FileNodeType.Computer))
        {
            // Any child of a Computer node becomes a Drive, whatever type it was created with.
            this.nodeType = FileNodeType.Drive;
            if( name.startsWith( "\\"))
            {
                // Network share: \\computer\share
                this.driveType = DriveType.Network;
                // Example: \\PC\Docs drops its two leading backslashes and splits into PC and
                // Docs, giving computerName PC, networkShare Docs and label Docs, while path keeps
                // the full name. A name with no backslash after the computer name has no second
                // part and throws here.
                String[] parts = name.substring( 2).split( "\\\\");
                this.computerName = parts[ 0 ];
                this.networkShare = parts[ 1];
                this.path = name;
                this.name = parts[ 1];
                this.enabled = true;
            }
            else
            {
                // Local drive: type;enabled;path
                String[] parts = name.split( ";" );
                // Example: 3;true;C:\ gives the drive type for value 3, enabled true, networkShare
                // C: (the first two characters) and C:\ as both path and label. Fewer than three
                // fields, a non-numeric type, or a third field shorter than two characters throws.
                this.driveType = DriveType.fromValue( Integer.parseInt( parts[ 0 ]));
                this.enabled = Boolean.parseBoolean( parts[ 1 ].toLowerCase());
                this.networkShare = parts[ 2 ].substring( 0,  2);
                this.path = parts[ 2 ];
                this.name = this.path;
            }
        }
        else switch( this.nodeType )
        {
            case Computer:
                break;
            case Folder:
                try
                {
                    // Example: parent path C:\Docs and name C:\Docs\Scans give path C:\Docs\Scans
                    // and label Scans. Names that do not start with the parent path are kept as
                    // given, and a thrown exception is only printed.
                    if( (this.parent != null) && (this.parent.getPath() != null) && ( !this.parent.getPath().isEmpty())
                            && (this.name.startsWith( this.parent.getPath())))
                    {
                        this.path = this.name;
                        this.name = this.name.substring( this.parent.getPath().length());
                        if( this.name.startsWith( "\\"))
                            this.name = this.name.substring( 1);
                    }
                }
                catch( Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            case File:
                if( this.path == null )
                    this.path = this.name;
                break;
            default:
                break;
        }
    }

    public void markDeleted()
    {
        this.deleted = true;
    }

    public void setRelativePath( String value)
    {
        this.relativePath = value;
    }

    public String getRelativePath()
    {
        return this.relativePath;
    }

    public boolean isDeleted()
    {
        return this.deleted;
    }

    /**
     * Temp side-file names are built from the old relative path before anything changes, so the
     * renames below can find the existing .thumb and .kwds files. The new relative path is the
     * absolute parent of the old one plus the label, with one leading separator removed. If the
     * old relative path has no parent element, getParentFile returns null and the exception goes
     * into message. In that case false is returned and the side files are not renamed, although
     * path and name are already updated.
     */
    public boolean moveTempFiles( String fileDir, String label, StringBuilder message)
    {
        String fileName0 = buildTempPath( MainActivity.getFolderPath( "SkanAppPlus/Temp"), this.getRelativePath(), ".thumb");
        String fileName1 = buildTempPath( MainActivity.getFolderPath( "SkanAppPlus/Temp"), this.getRelativePath(), ".kwds");
        this.path = fileDir;
        this.name = label;
        try
        {
            if(( this.relativePath != null) && ( !this.relativePath.isEmpty()))
            {
                String fileName = String.format( "%s%s%s", new File( this.relativePath).getParentFile().getAbsolutePath(), separator, label);
                if( fileName.startsWith( separator))
                    this.relativePath = fileName.substring( 1);
                else
                    this.relativePath = fileName;
            }
            File file0 = new File( fileName0);
            File file1= new File( fileName1);
            if( file0.exists())
            {
                File renamed = new File( file0.getParent(), String.format( "%s%s", label, ".thumb"));
                file0.renameTo( renamed);
            }
            if( file1.exists())
            {
                File renamed = new File( file1.getParent(), String.format( "%s%s", label, ".kwds"));
                file1.renameTo( renamed);
            }
        }
        catch( Exception ex)
        {
            message.append( ex.getMessage());
            return false;
        }
        return true;
    }

    public void setChecked( boolean value)
    {
        this.checked = value;
    }

    public boolean isChecked()
    {
        return this.checked;
    }

    public void setHidden( boolean hidden) { this.hidden = hidden; }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setNote( String note)
    {
        this.note = note;
    }

    public String getNote()
    {
        return this.note;
    }

    /**
     * Example: /t, a/b.pdf and .thumb give /t/a/b.pdf.thumb; the extension is appended to the
     * whole relative path.
     */
    public static String buildTempPath( String tempDir, String relativePath, String extension)
    {
        return String.format( "%s%s%s%s", tempDir, File.separator, relativePath, extension);
    }

    /**
     * Puts the side file in subdir next to fileName: /s/doc.pdf, doc.pdf, .thumbnails and .thumb
     * give /s/.thumbnails/doc.pdf.thumb. Returns an empty string when fileName has no parent, and
     * uses a backslash when fileName contains one.
     */
    public static String buildThumbnailPath( String fileName, String relativePath, String subdir, String extension)
    {
        File dirFile = new File( fileName).getParentFile();
        if( dirFile == null)
            return "";
        String separator = File.separator;
        if( fileName.contains( "\\"))
            separator = "\\";
        String path = String.format( "%s%s%s%s%s%s", dirFile.getAbsolutePath(), separator, subdir, separator, relativePath, extension);
        return path;
    }

    /**
     * The result ends with a separator, so a file name can be appended directly.
     */
    public static String thumbnailsDirFor( String root)
    {
        return String.format( "%s%s%s%s%s%s", MainActivity.getFolderPath( "SkanAppPlus/Temp"),
                File.separator,
                root,
                File.separator,
                ".thumbnails",
                File.separator);
    }

    /**
     * No separator is inserted, so fileDir must end with one. Colons are removed and backslashes
     * become the platform separator: /m/ and C:\Docs\a.pdf give /m/C/Docs/a.pdf where the
     * separator is a slash.
     */
    public static String buildPath( String fileDir, String fileName)
    {
        return String.format( "%s%s", fileDir, fileName.replace( ":", "").replace( "\\", File.separator ));
    }

    /**
     * Yields fileDir, a new random UUID and the extension as three separate path elements.
     */
    public static String buildUniqueTempPath( String fileDir, String extension)
    {
        String uuid = UUID.randomUUID().toString();
        return String.format( "%s%s%s%s%s", fileDir, File.separator, uuid, File.separator, extension);
    }

    public FileType getFileType() { return this.fileType; }

    public void setModified( boolean value) { this.modified = value; }

    public boolean isModified() { return this.modified; }

    public boolean isEnabled()
    { return this.enabled; }

    public static byte[] keyBytes = null;
    public static String keySalt = null;
    public static String keyLabel = null;
    public static String keyName = null;
    public static String keyIv = null;
    public static int keyCount = 0;
    public static DriveType keyDriveType = null;

    /**
     * Reads only the shared static keyBytes and keyName, so the answer is the same for every node;
     * the salt, IV and other key fields are not checked.
     */
    public boolean hasKeys()
    {
        return ( keyBytes != null ) && ( keyName != null );
    }


    public DriveType getDriveType()
    {
        return this.driveType;
    }

    public void setData( byte[] value) { this.data = value; }

    public byte[] getData() { return this.data; }

    public void setComputerName( String value)
    {
        this.computerName = value;
    }

    /**
     * Walks up the parent chain to the first node that has a computer name, so drives and folders
     * report the computer above them. Returns null if no node in the chain has one.
     */
    public String getComputerName()
    {
        if( ( this.computerName == null ) && ( this.parent != null ))
            return parent.getComputerName();
        else
            return this.computerName;
    }

    public void setNetworkShare( String value)
    {
        this.networkShare = value;
    }

    public String getNetworkShare()
    {  return this.networkShare; }

    public void setUuid( UUID value) { this.uuid = value; }

    public UUID getUuid()
    {
        return this.uuid;
    }

    public void setThumbnail( Bitmap bitmap)
    {
        this.thumbnail = bitmap;
    }

    public Bitmap getThumbnail() { return this.thumbnail; }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    public void setLoaded( boolean value)
    {
        this.loaded = value;
    }

    public static void addNode( FileNode node)
    {
        FileNode.registry.add( node );
    }

    public static void removeNode( FileNode node)
    {
        if( node != null)
            FileNode.registry.remove( node );
    }

    public static void clearNodes()
    {
        FileNode.registry.clear();
    }

    /**
     * Returns the live shared list, so changes made by the caller change the registry itself.
     */
    public static List<FileNode> getNodes()
    {
        return FileNode.registry;
    }

    public FileNodeType getNodeType()
    {
        return this.nodeType;
    }

    /**
     * setPriority and getCount both use sortOrder, so getCount returns the value set here.
     */
    @Override
    public void setPriority( int value) { this.sortOrder = value; }

    @Override
    public int getCount()
    {
        return this.sortOrder;
    }

    public FileNode getParent()
    {
        return this.parent;
    }

    /**
     * True only when at least one child has been added.
     */
    @Override
    public boolean isValid()
    {
        return ( this.children != null )&&( this.children.size() > 0 );
    }

    @Override
    public String getLabel()
    {
        return this.name;
    }

    /**
     * Returns the parent node rather than a copy, and null for a root.
     */
    @Override
    public LabeledItem duplicate()
    {
        return this.getParent();
    }

    /**
     * Returns path for every node type, since both branches read the same field.
     */
    public String getPath()
    { return ( (this.nodeType == FileNodeType.File) ? this.path : this.path); }

    /**
     * Side-file paths are computed from the current path, with the current label as their base
     * name, before either changes. The main file is renamed first. If that fails, a localized
     * message naming the new label is appended and nothing else changes. A side file that fails to
     * rename does not affect the result.
     */
    public boolean renameTo( String label, StringBuilder message)
    {
        try
        {
            File fromFile = new File( this.getPath());
            File fromThumb = new File( FileNode.buildThumbnailPath( this.getPath(), this.getLabel(), ".thumbnails", ".thumb"));
            File fromKwds = new File( FileNode.buildThumbnailPath( this.getPath(), this.getLabel(), ".thumbnails", ".kwds"));
            File toFile = new File( fromFile.getParent(), label);
            if( !fromFile.renameTo( toFile))
            {
                message.append( String.format( "%s (%s)", MainActivity.getLocalizedString( "rename_error"), label));
                return false;
            }
            this.path = toFile.getPath();
            this.name = label;
            if( fromThumb.exists())
            {
                File toThumb = new File( fromThumb.getParent(), String.format( "%s%s", label, ".thumb"));
                fromThumb.renameTo( toThumb);
            }
            if( fromKwds.exists())
            {
                File toKwds = new File( fromKwds.getParent(), String.format( "%s%s", label, ".kwds"));
                fromKwds.renameTo( toKwds);
            }
        }
        catch( Exception ex)
        {
            message.append( ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The list is created even when value is null, so after addChild(null) getChildren returns an
     * empty list instead of null.
     */
    public void addChild( FileNode value)
    {
        if( this.children == null )
            this.children = new ArrayList<FileNode>();
        if( value != null)
            this.children.add( value);
    }

    public List<FileNode> getChildren()
    {
        return this.children;
    }

    /**
     * Clears depth-first, so each child empties its own list before this one is cleared. Nodes are
     * not removed from the static registry.
     */
    public void clearDescendants()
    {
        if( this.children == null)
            return;
        for( int i = 0; i < this.children.size(); ++i)
        {
            FileNode child = this.children.get( i);
            if( child != null)
                child.clearDescendants();
        }
        this.children.clear();
    }
}
