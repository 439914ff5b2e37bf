/*
 * Talks to a payment terminal at 115200 baud by exchanging Java-serialized TERMINAL_REQ and
 * TERMINAL_RES objects over the serial port. init sends an initialisation request. Each burst of
 * received bytes goes through processData to recvRes, which deserializes only the expected
 * classes. processData always returns false, so the base loop never calls callServer for this
 * device.
 */
package com.quareria.cart;

import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class USBIngenicoAdvam extends USBComm {
	/**
	 * CMD_INIT is a byte, so it can be assigned to Cmd directly; the int codes need a cast to byte
	 * first.
	 */
	byte CMD_INIT=0;
	int CMD_LINK_TEST=1;
	int CMD_TICKET_READ=2;
	int CMD_PAYMENT_CARD_DET=3;
	int CMD_PAYMENT=4;
	int CMD_PAYMENT_CONF=5;
	int CMD_CARD_EJECT=6;
	int CMD_DISABLE_READER=7;
	int CMD_SETTLEMENT=8;
	int CMD_DISPLAY_MSG=9;
	/**
	 * Serialization keeps the fixed array sizes, but the bytes on the wire follow Java's object
	 * stream format with class descriptors, not a packed field layout.
	 */
	static class TERMINAL_RES implements java.io.Serializable
	{
	int     Stats;        // Result Status
	char   byDisplayId;       // Display Info ID
	char[]   pbyDisplayText=new  char[64];   // Display Info
	char[]   pbyResponseCode=new  char[2];     // ISO8583 code(Binary data)
	char[]   pbyResponseText=new  char[64];    // Response code
	char[]   pbyStan=new  char[7];           
	char     byVersion;        // Version
	char[]   pbyAuth=new  char[64];            // Auth code
	               
	byte     Cmd;              // Command
	char[]   pbyTruncCardData=new  char[20];  // Truncated card data
	char[]   pbySurchargeId=new  char[9];      // Surcharge number
	char[]   pbyCardType=new  char[64];        // Card type

	char[]   pbyReceipt=new  char[2048];       // Receipt data
	}

static class TERMINAL_REQ implements java.io.Serializable
	{	
	char     byVersion;
	char[]   pbyAmount=new  char[8];		   // Purchase amount
	char[]   pbySurcharge=new char[257]; // Surcharge amount
	char[]   pbyEquipId=new char[13];	   // Equipment id
	char[]   pbyTxRef=new char[25]; // Transaction reference
	char[]   pbyStan=new char[7];
	char     byTimeout;
	int    Stats;
	byte     Cmd;
	}
	public USBIngenicoAdvam(BusinessLogic kserver, UsbManager usbManager, UsbSerialDriver driver, int instanceID, int serial) {
		super(kserver, usbManager, driver, instanceID, serial);
		deviceType="ADVAM Ingenico";
		baudRate=115200;
	}
	

	@Override
	protected void init() {
		TERMINAL_REQ temp=new TERMINAL_REQ();
		temp.Cmd=CMD_INIT;
		temp.byVersion=1;
		sendReq(temp);

	}
    /**
     * Serializes the whole request and sends it in a single write; on an IOException nothing is
     * sent.
     */
    void sendReq(TERMINAL_REQ cmd) {

    	  ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
    	  ObjectOutput out = null;
    	  try {
    	    out = new ObjectOutputStream(bos);   
    	    out.writeObject(cmd);
    	    out.flush();
    	    byte[] buff = bos.toByteArray();
    	    send(buff);
    	    
    	  } catch (IOException e) {
    	    e.printStackTrace();
    	  } finally {
    	    try {
    	      bos.close();
    	    } catch (IOException ex) {
    	      // ignore close exception
    	    }
    	  }
    }
    /**
     * On any read failure, including a buffer that doesn't start with a stream header, the
     * exception is printed and the empty TERMINAL_RES made at the top is returned instead of null.
     */
    TERMINAL_RES recvRes(byte[] data) {
    	TERMINAL_RES cmd=new TERMINAL_RES();
  	 ByteArrayInputStream bis = new ByteArrayInputStream(data);
  	  ObjectInput in = null;
  	  try {
  	    in = new ObjectInputStream(bis) {
  	      @Override
  	      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
  	        // Only TERMINAL_RES and char[] may be resolved; any other class name aborts the read
  	        // with InvalidClassException, while primitive fields need no resolution.
  	        String name = desc.getName();
  	        if (!name.equals(TERMINAL_RES.class.getName()) && !name.equals(char[].class.getName())) {
  	          throw new InvalidClassException(name, "Unexpected class in terminal response");
  	        }
  	        return super.resolveClass(desc);
  	      }

  	      @Override
  	      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
  	        // Proxy classes are refused on every call.
  	        throw new InvalidClassException("Proxy", "Unexpected class in terminal response");
  	      }
  	    };
  	    cmd = (TERMINAL_RES) in.readObject(); 
  	  } catch (IOException e) {
  	    e.printStackTrace();
  	  }catch(ClassNotFoundException e){
  		  e.printStackTrace();
  	  } finally {
  	    try {
  	      if (in != null) {
  	        in.close();
  	      }
  	    } catch (IOException ex) {
  	      // ignore close exception
  	    }
  	  }
  	  return cmd;
    }

	

	@Override
	boolean processData(CardInfo2 info, byte[] fixedReadBuffer,
			int currentFixedReadBufferPos) {
		// Reads from the start of the whole 600-byte buffer; bytes after the object are ignored,
		// and the parsed response is not kept.
		recvRes(fixedReadBuffer);
		return false;
	}
}
