/*
 * Persists a Vector of Strings in record 1 of a named RMS record store as consecutive writeUTF
 * entries, and reads them back in the same order. Errors are swallowed: saving then does nothing,
 * and loading returns whatever entries were read, possibly none.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
    public static void saveList(String storeName, Vector list)
    {
        DataOutputStream dout;RecordStore store = null;
        try
        {
            ByteArrayOutputStream bout;
            bout=new ByteArrayOutputStream();
            dout=new DataOutputStream(bout);
            store=RecordStore.openRecordStore(storeName,true);
            // Elements must be Strings; each is stored as a length-prefixed UTF entry.
            for(int i=0;i<=list.size()-1;i++) { dout.writeUTF((String)list.elementAt(i));}
            byte[] data=bout.toByteArray();
            // An empty store receives the data as its first record, ID 1; otherwise record 1 is
            // overwritten.
            if(store.getNumRecords() < 1) store.addRecord(data,0,data.length); else store.setRecord(1,data,0,data.length);
            store.closeRecordStore();
        }catch(Exception e)
        {
            try{store.closeRecordStore();}catch(Exception e2){}
        }
    }
    
    public static Vector loadList(String storeName)
    {
        RecordStore store = null;
        Vector v=new Vector();
        try
        {
            DataInputStream din;
            byte[] b;
            // A missing store is not created; the exception leaves the Vector empty.
            store=RecordStore.openRecordStore(storeName,false);
            b=store.getRecord(1);
            din=new DataInputStream(new ByteArrayInputStream(b));
            // reads until the end of the record throws
            while(true) v.addElement(din.readUTF());
        }catch(Exception e)
        {
            // The read loop always ends in an exception, so the store is closed here after a
            // successful read too.
            try{store.closeRecordStore();}catch(Exception e2){}
        }
        return v;
    }
}
