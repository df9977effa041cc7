import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil
{
    /**
     * Any failure to open, such as a malformed path, counts as the file not existing.
     */
    static boolean fileExists(String fileName)
    {
        try
        {
            FileConnection fc;
            fc = (FileConnection)Connector.open("file:///" + fileName, Connector.READ);
            if (!fc.exists())
            {
                return false;
            }
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    static Vector listFiles(String path)
    {
        FileConnection fc=null;
        Vector v=new Vector();
        Enumeration e=null;
        try{
            // An empty path lists the filesystem roots instead of a directory; any other path
            // lists every entry, hidden ones included.
            if(path.equals("")) e=FileSystemRegistry.listRoots();
            else
            {
                fc=(FileConnection)Connector.open("file:///"+path,Connector.READ);
                e=fc.list("*",true);
            }
        }catch(Exception ex)
        {
            return v;
        }
        while(e.hasMoreElements())
        {
            v.addElement(e.nextElement());
        }
        try{fc.close();} catch(Exception ex){}
        return v;
    }

    /**
     * Returns true only after every byte has been written and the connection closed; each char is
     * narrowed to its low 8 bits.
     */
    static boolean writeFile(String fileName,char[] data,start midlet,int blockSize)
    {
        boolean b=false;
        byte[] buf;
        try
        {
            // Removes the OK and Back commands from the current screen before the write begins;
            // failures here are ignored.
            midlet.display.getCurrent().removeCommand(midlet.okCommand);
            midlet.display.getCurrent().removeCommand(midlet.backCommand);
        }catch(Exception e){}
        try
        {
            FileConnection fc = (FileConnection)Connector.open("file:///" + fileName,Connector.READ_WRITE);

            int bufSize=blockSize; if(data.length < blockSize) bufSize=data.length;
            buf=new byte[bufSize];

            // Deleting first and then creating means an existing file is replaced rather than
            // partly overwritten.
            try{fc.delete();}catch(Exception e){}
            try
            {
                fc.create();
            } catch (Exception e) {}

            OutputStream o;
            o = fc.openOutputStream();

            // Data shorter than blockSize is written in one piece.
            if(bufSize < blockSize)
            {
                for(int i=0;i<=buf.length-1;i++) {buf[i]=(byte)data[i];}
                o.write(buf);o.flush();
            }else
            {
                // Example: 2500 chars with blockSize 1024 give 2 full blocks, pos ends at 2048 and
                // the 452-char tail is written below; data exactly blockSize long also takes this
                // branch, with one block and no tail.
                int bcnt=data.length / blockSize;
                int pos=0;
                for(int x=0;x<=bcnt-1;x++)
                {
                    for(int i=0;i<=buf.length-1;i++) buf[i]=(byte)data[i+pos];pos+=blockSize;
                    midlet.display.getCurrent().setTitle(pos + " B");
                    o.write(buf);o.flush();
                }
                if(pos < data.length)
                {
                    buf=new byte[data.length-pos];
                    for(int i=0;i<=buf.length-1;i++) buf[i]=(byte)data[i+pos];
                    o.write(buf);o.flush();
                }

            }

            o.flush();
            o.close();

            fc.close();

            b=true;

        }catch(Exception e)
        {
        }catch(Throwable t){}
        return b;
    }

    /**
     * Returns null if the file cannot be opened; an error later leaves the array partly filled.
     */
    static char[] readFile(String fileName,start midlet)
    {
        char[] data=null;
        int size;
        byte[] buf=null;
        try
        {
            FileConnection fc = (FileConnection)Connector.open(
                                    "file:///" + fileName, Connector.READ);
            size=(int)fc.fileSize();
            InputStream i;
            i = fc.openInputStream();

            int cs=0;
            data=new char[size];
            int read=0;int toread;
            while(read < size)
            {

                // Reads in chunks of at most 1024 bytes and advances by the count that read
                // actually returned.
                if( (size-read) > 1024) toread=1024; else toread=size-read;
                buf=new byte[toread];
                int count=i.read(buf);
                for(int y=0;y<=count-1;y++)
                {
                    // Casting a negative byte to char sign-extends, e.g. byte -1 becomes 0xFFFF;
                    // subtracting 65280 (0xFF00) maps it back to 255, so every element lies in
                    // 0..255.
                    data[read+y]=(char)buf[y]; if(data[read+y] > 255)  data[read+y]-= 65280;
                    // cs counts bytes so the title is updated once every 1024 bytes.
                    cs++; if(cs==1024) {cs=0;midlet.display.getCurrent().setTitle((read+y) + " B");}
                }
                read+=count;
            }


            i.close();
            fc.close();
        }catch(Exception e)
        {
        }catch(Throwable t){}
        return data;
    }

}
