package barcelona.develop.android.home;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import barcelona.develop.android.home.util.FileLogger;
import barcelona.develop.android.home.util.HexFormatter;
import barcelona.develop.android.home.connection.MeterConnection;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Runs one meter session on its own thread: link setup, association, the enabled reads and the
 * disconnect. It writes results to files and posts progress to the handler. Once requests.aborted
 * is set, the remaining reads are skipped.
 */
public class MeterDownloader extends Thread {

	/// ******* State flags *******
	public int frameOffset;			// offset of the payload inside the response frames, taken from the SNRM response
	int attemptCount;				// counts the number of attempted messages with the meter
	int errorCount;					// counts the responses that failed validation and were asked again
	
	// ******* Util attributes ********
	byte[] pendingData;				// accumulates record bytes that span more than one frame
	int waitLimit;					// maximum number of 30 ms waits for a response of the meter
	
	// ******* Attributes for serial communication *********
	MeterProtocol requests;
	MeterConnection connection;
	byte[] response;

	// ******* Progress reporting attributes *********
	Handler handler;
	String lastText;
	Object lastValue;
	Message lastMessage;

	// ******* Output *********
	File tempFile;
	File outputFile;
	String stamp;
	Context context;

	/// <summary>
	/// Downloader class constructor.
	/// </summary>
	/// <param name="msgHandler">Used to send messages of the progress</param>
	/// <param name="dlmsCom">Object to make transactions following DLMS standard</param>
	/// <param name="serialComm">Object to make transactions following serial communication</param>
	/// <param name="context">Is a handle to the window manager for the interface</param>
	MeterDownloader(Handler msgHandler, MeterProtocol dlmsCom, MeterConnection serialComm, Context context) {
				
		this.handler = msgHandler;
		this.requests = dlmsCom;
		// Clears any abort flag left on the protocol object before this run.
		requests.aborted = false;
		connection = serialComm;
		response = new byte[512];
		this.context = context;
		
		frameOffset = 0;
		errorCount = 0;
		attemptCount = 0;
		// Starts empty, so the first concatenation holds only the first frame's records.
		pendingData = new byte[0];	
	}
	
	/// <summary>
	/// Gets a flag indicating if a message is bigger than input buffer.
	/// </summary>
	/// <returns>Returns true if frames needs to be read in two sections.</returns>
	/// <param name="buffer">The message to be verified, by our definition the buffer should contain a complete HDLC frame</param>
	private boolean isFrameIncomplete(byte[] buffer) {
		int lengthCount;					// structured as [Tag, Datatype, Size, ...]
	
		// An extended length marker at byte 21 moves the payload length one byte on. For example,
		// with frameOffset 0, byte 21 = 0x81 and byte 22 = 200 give 17 + 0 + 1 + 6 + 200 = 224.
		// That exceeds a frame length byte of 160, so the records continue in later frames.
		if (requests.readUnsignedByte(response, 21 + frameOffset) == 0x81) 
			lengthCount = 1;				// when message is longer than 256 bytes, it uses an extended version of the byte that indicates amount of dataset
		else lengthCount = 0;
	
		int uncipheredPayload = requests.readUnsignedByte(response, 21 + frameOffset + lengthCount);
		int frameSize = 17 + frameOffset + lengthCount + 6 + uncipheredPayload;	// size the frame would need to hold the whole payload
		
		// Compared with the unsigned frame length byte at index 2.
		return frameSize > requests.readUnsignedByte(response, 2);
	}
	
	/// <summary>
	/// Gets the result code of a message (when type is response).
	/// </summary>
	/// <returns>Returns 2 when the fifth byte is zero, otherwise 0.</returns>
	/// <param name="response">A received message to be validated</param>
	public static int getResultCode(byte[] response) {
		int result;
		
		// The result becomes frameOffset, so a zero at index 4 moves every later fixed offset two
		// bytes on. The response needs at least 5 bytes.
		if (response[4] == 0) 	result = 2;
		else 	result = 0;
		return result;
	}
		
	/// <summary>
	/// Finds value of target data object by searching its tag on a buffer.
	/// </summary>
	/// <returns>Returns the byte that follows the data announced by the length byte after the tag, or -1 when the tag is not found.</returns>
	/// <param name="buffer">Is the buffer to be searched.</param>
	/// <param name="tag">Is the tag byte used to search.</param>
	public byte findTagValue(byte[] buffer, byte tag){
		
		int option;
		int offsetCount = 0;
		boolean foundtag = false;
		
		 // search the tag
		do {
			// The buffer must hold at least one byte, and the scan stops at the first match.
			if (buffer[offsetCount] == tag) 	foundtag = true;
			else offsetCount++;
			}
		while(!foundtag & offsetCount<buffer.length);
		
		// A missing tag gives -1, which callers comparing with zero see as non-zero.
		if(foundtag == false) 	option = -1;
		else{ // the length byte is added to move pointer along the stirng of bytes that makes up the tag
			// With the tag at index 10 and a length byte of 3, the pointer moves to 13 and then to
			// 14, so buffer[14] is returned: the byte after the three announced bytes.
			offsetCount = offsetCount + buffer[offsetCount+1];	
			offsetCount++;	
			option = buffer[offsetCount];
		}
		return (byte)option;
	}
	
	/// <summary>
	/// Finds index position in a buffer where a pattern is found.
	/// </summary>
	/// <returns>Returns index position in a buffer where pattern is found, or 0 when it is not found.</returns>
	/// <param name="buffer">The buffer to be verified.</param>
	/// <param name="pattern">The pattern to be searched; only its first three bytes are compared.</param>
	public int indexOfPattern(byte[] buffer, byte[] pattern){
	
		int offsetCount = 0;
		int option = 0;
		boolean foundValue = false;
		 // The buffer needs at least three bytes. A match at index 0 and no match both return 0,
		 // so only results above 0 mark a found pattern.
		 do {	// search the desired pattern
			if (buffer[offsetCount] == pattern[0] && buffer[offsetCount+1] == pattern[1] && buffer[offsetCount+2] == pattern[2]){
				foundValue = true;
				option = offsetCount;	// use offset counter as a return value
				}
			else  offsetCount++;
			}
		 while( foundValue ==false &  offsetCount<=buffer.length-3);

	return option;
	}
	
	/// <summary>
	/// Downloads the power quality event log, following the pagination of the meter.
	/// </summary>
	public void downloadEventLog() {
		
		boolean liquidationLimit = false;
		boolean detailedReadings = false;
		boolean pageNavigation = false;
		
		byte last_tag1;	// complete tag1 will be reassigned at every pagination loop
		byte last_tag2;	
		byte last_tag3;
		byte last_tag4;
		
		response = sendAndReceive (requests.buildEventLogRequest());
		
		if (response[12+ frameOffset]!=(byte)0xc4) {
			liquidationLimit = true;	// if first message is garbage then don't navigate between blocks
			requests.aborted = true;
		}
		else{ 
			if (response[16+  frameOffset]==(byte)0x01) {
				FileLogger.writeBoth(outputFile,tempFile,"- no hay datos de cierres en el intervalo indicado");
				liquidationLimit = true;
			}
			else{ 
				// A value of 0x81 or more at 21 + frameOffset adds a session continuation request
				// before every page request.
				if (requests.readUnsignedByte(response, 21 + frameOffset)>=0x81) detailedReadings = true;
					
				storeEventBuffer(response,true,detailedReadings);
			}
		}

		if(!requests.aborted&!liquidationLimit){
			// The four bytes at 16 to 19 are the page pointer that the next write request sends
			// back.
			last_tag1 = response[16 + frameOffset];	
			last_tag2 = response[17 + frameOffset];
			last_tag3 = response[18 + frameOffset];
			last_tag4 = response[19 + frameOffset];
			do {	
				//** build new byte array with new block reading
				if (detailedReadings) {
					response = sendAndReceive(requests.buildSessionRequest());//  send
						//*** parse received bytes
					storeEventBuffer(response,false,detailedReadings);
					}
					
				if (!liquidationLimit) {
					byte[] date = {last_tag1,last_tag2,last_tag3,last_tag4};	// parse bytes now packed as a byte array
					response = sendAndReceive(requests.buildWriteRequest(date));
					//** check end of response and pagination data
					if (response[15 + frameOffset] ==0x01) liquidationLimit =true;
					else{
					 	last_tag1 = response[16 + frameOffset];	// last_tag will be reassigned at every loop
						last_tag2 = response[17 + frameOffset];
						last_tag3 = response[18 + frameOffset];
						last_tag4 = response[19 + frameOffset];
						}
				
					//*** parse received bytes
					storeEventBuffer(response,true,detailedReadings);
				}
				// Paging goes on only while byte 15 is zero.
				pageNavigation = response[15 + frameOffset] ==0;
			}
			while (pageNavigation & !liquidationLimit & !requests.aborted);
		}
	}
	
	/// <summary>
	/// Downloads the closures, following the pagination of the meter.
	/// </summary>
	/// <param name="day_index">Is the first index passed to the closures request.</param>
	/// <param name="period_index">Is the second index passed to the closures request.</param>
	public void downloadClosuresRange(int day_index, int period_index) {
		
		boolean liquidationLimit = false;	// the download will continue while this flag stils on false
		boolean sendReaders = false;
		boolean pageNavigation = false;
		
		byte last_tag1,last_tag2,last_tag3,last_tag4;	// complete tag will be reassigned at every pagination loop

			response = sendAndReceive (requests.buildRangeRequest(day_index, period_index));
			
			if (response[12+ frameOffset]!=(byte)0xc4) {
				liquidationLimit = true;	// if first message is garbage then don't navigate between blocks
				requests.aborted = true;
			}
			else{
				if (response[16+  frameOffset]==0x01) {
					FileLogger.writeBoth(outputFile,tempFile,"- no hay datos de cierres en el intervalo indicado");
					
					// No progress text is posted while pendingRequest is set.
					if(!requests.pendingRequest){
						lastValue = "X " + this.context.getResources().getString(R.string.hide_cierres);
						lastMessage = handler.obtainMessage(0, lastValue); 
						handler.sendMessage(lastMessage);
						}
					
					liquidationLimit = true;
				}
				else{
					if(!requests.pendingRequest){
						lastValue = this.context.getResources().getString(R.string.show_cierres);
						lastMessage = handler.obtainMessage(0, lastValue); 
						handler.sendMessage(lastMessage);
						}
					
					if (isFrameIncomplete(response)) sendReaders = true;	// assure when reader blocks are send
					
					// Only the (1, 1) call stores the first block; with other indexes its records
					// are not written.
					if (day_index==1 & period_index==1) processDataBlock(response,true,sendReaders);	
				}
			}
			
			if(!requests.aborted&!liquidationLimit){
				last_tag1 = response[16 +  frameOffset];	
				last_tag2 = response[17 +  frameOffset];
				last_tag3 = response[18 +  frameOffset];
				last_tag4 = response[19 +  frameOffset];
				do {	
					//** build new byte array with new block reading
							if(sendReaders){
								if(requests.readUnsignedByte(response, 2)!=0x2a){	// in this case we need to ask for session and we don't do it when only one message is received
									response = sendAndReceive(requests.buildSessionRequest());//  send
									processDataBlock(response, false, sendReaders);// if it continues data blocks are send
									}
								}

					byte[] date = {last_tag1,last_tag2,last_tag3,last_tag4};	// parse bytes now packed as a byte array
					response = sendAndReceive(requests.buildWriteRequest(date));

					if (!requests.startsWithDelimiter(response)) requests.aborted =true;	// paging send garbage instead of complete data, recover avoiding hang-up
					else{
															
							//** check end of response and pagination data
						if (response.length>17){
							// Byte 15 of 0x01 marks the last block. The block is still parsed
							// below unless byte 2 is 0x0a.
							if (response[15 + frameOffset] ==0x01) liquidationLimit =true;
							
							//*** parse received bytes
								if (response[2]==0x0a) {
									requests.aborted = true;
									FileLogger.writeBoth(outputFile,tempFile," -> formato de trama recibido incorrecto");
								}
								else processDataBlock(response,true, sendReaders);
								}
							last_tag1 = response[16 + frameOffset];	
							last_tag2 = response[17 + frameOffset];
							last_tag3 = response[18 + frameOffset];
							last_tag4 = response[19 + frameOffset];
							}
					pageNavigation = response[15 + frameOffset] ==0;
				}
				while (pageNavigation & !liquidationLimit & !requests.aborted);
			}
	}
	
	/// <summary>
	/// Store a message that contains multiple records, when the number of registers is bigger than the way byte array works, a frame could be divided making it difficult
	///	to parse the blocks; if a record spans more than one message, this method will accumulate remaining bytes.
	/// </summary>
	/// <param name="buffer"> Buffer that contains the message and the block of records.</param>
	/// <param name="isFirstFile"> Indicates that the buffer is a block response, otherwise it is a session continuation.</param>
	/// <param name="isFrameIncomplete"> This flag modifies offset integers to reassign new start and end points for buffer to be parsed.</param>
	public void processDataBlock(byte[] buffer, boolean isFirstFile, boolean isFrameIncomplete) {
		
		int options;
		byte[] frameData;
		// frameSize is the exclusive end index of the copy. A length byte of 140 with a start of
		// 22 copies bytes 22 to 138, which is 117 bytes.
		int frameSize = requests.readUnsignedByte(buffer, 2) - 1;
		
		// find first byte that uniquely points to a block of records, this depends of number of frames and type of frame
		if(isFirstFile){
			// A 24-bit value of 1 at 17 + frameOffset means the record start is found by searching
			// the pattern. Otherwise a fixed start is used, and continuation frames start at 9 +
			// frameOffset.
			if(requests.readUnsigned24(buffer, 17 + frameOffset)==0x01) 
				options = indexOfPattern(buffer,new byte[] {(byte)0x02, (byte)0x64, 0x09});
			else if(isFrameIncomplete){// if block of data is spanning more than one message 
				// An extended length marker at byte 21 adds one length byte, so the records start
				// one byte later.
				if(requests.readUnsignedByte(buffer, 21 + frameOffset) >= 0x81)	options = 23 + frameOffset;
				else options = 22 + frameOffset;
				}
			else{
				// With frameOffset 2 the records start at 25, and with 0 at 22.
				if(frameOffset==0)	options = 22 + frameOffset;
				else 	options = 22 + frameOffset +1;
				}
		}
		else options = 9 + frameOffset;	// pagination request has a unique number of bytes that make a record easy to parse
		
		// trim stream to be parsed
		if(requests.readUnsignedByte(buffer, 2)>8){		// when no record starts in current block of data, this would cause exception
			frameData= subArray(buffer, options, frameSize);
			pendingData = requests.concat(new byte[][] {pendingData,frameData});	// stack the registers to one buffer leaving no byte ommited
			}																		// used so that when registers is spanning between two loops from a while, no byte will be missing to make a record
		// The date at offset 4 of the pending bytes is posted as progress message 1 once per
		// frame, even when no complete record is pending yet.
		lastText = requests.formatDate(pendingData, 4);
		lastText = lastText.substring(0, lastText.length()-6);	// drop the last 6 characters of the date text
		
		lastValue = " " + lastText;		
		lastMessage = handler.obtainMessage(1, lastValue); 
		handler.sendMessage(lastMessage);
		
		// Records are 583 bytes, so 1200 pending bytes write two records and keep 34 for the next
		// frame.
		while(pendingData.length>582){	// write each complete 583-byte record
			FileLogger.write(tempFile,"buffer :"+HexFormatter.toHex(pendingData));
			requests.writePeriods(pendingData,outputFile,tempFile);// parse registers of pendingData inside the method
			frameData= subArray(pendingData,583,pendingData.length);
			pendingData = frameData;
		}
		
	}
	
	/// <summary>
	/// Sorts and build request based on desired parameter.
	/// </summary>
	/// <returns>The 2 or 4 value bytes of the requested register.</returns>
	/// <param name="parametro">Is a string that references a request according to required parameter.</param>
	public byte[] readRegister (String parametro) {
		
		int option = -1;
		int resultSize = 2;
		byte bufferResult[];
		
		switch (parametro) {
		case "tension":			
			option = 0;			
			break;					
		case "numero_caidas":	
			option = 7;			
			break;					
		case "duracion_falta":	
			option = 4;			
			break;					
		case "consigna_superior":
			option = 1;					
			break;					
		case "consigna_inferior":	
			option = 2;					
			break;					
		case "umbral":		
			option = 3;					
			break;					
		case "duracion_inferior":	
			option = 6;					
			break;					
		case "duracion_superior":	
			option = 5;					
			break;					
		case "numero_inferior":	
			option = 8;					
			break;					
		case "numero_superior":	
			option = 9;					
			break;	
		case "lista_entradas":	
			option = 10;					
			break;	
		default:									
			option = -1;
		}

		// Each option selects an 8-byte descriptor for the data request. An unknown name falls to
		// the default descriptor, the same one used for "tension".
		switch (option){
				case 1: 	bufferResult = new byte[]{0x03,  0x01,  0x00,  0x0c,  0x23,  0x00,  (byte) 0xFF,  0x02}; break;
				case 2: 	bufferResult = new byte[]{0x03,  0x01,  0x00,  0x0c,  0x1f,  0x00,  (byte) 0xFF,  0x02}; break;
				case 3: 	bufferResult = new byte[]{0x03,  0x00,  0x00,  0x5e,  0x22,  0x3C,  (byte) 0xFF,  0x02}; break;
				case 4: 	bufferResult = new byte[]{0x03,  0x00,  0x00,  0x60,  0x07,  0x14,  (byte) 0xFF,  0x02}; break;
				case 5: 	bufferResult = new byte[]{0x03,  0x01,  0x00,  0x0c,  0x2c,  0x00,  (byte) 0xFF,  0x02}; break;
				case 6: 	bufferResult = new byte[]{0x03,  0x01,  0x00,  0x0c,  0x2b,  0x00,  (byte) 0xFF,  0x02}; break;
				case 7: 	bufferResult = new byte[]{0x01,  0x00,  0x00,  0x60,  0x07,  0x05,  (byte) 0xFF,  0x02}; break;
				case 8: 	bufferResult = new byte[]{0x01,  0x01,  0x00,  0x0c,  0x20,  0x00,  (byte) 0xFF,  0x02}; break;
				case 9: 	bufferResult = new byte[]{0x01,  0x01,  0x00,  0x0c,  0x24,  0x00,  (byte) 0xFF,  0x02}; break;
				case 10: 	bufferResult = new byte[]{0x07,  0x00,  0x00,  0x63,  0x62,  0x09,  (byte) 0xFF,  0x07}; resultSize = 4; break;
				default: 	bufferResult = new byte[]{0x03,  0x01,  0x00,  0x00,  0x06,  0x04,  (byte) 0xFF,  0x02};	// also used for "tension"
		}
				
		response = sendAndReceive (requests.buildDataRequest(bufferResult));
		if(response[frameOffset+12]!=(byte)0xc4) requests.aborted =true;	// assure good comm. before reading

		// The value is taken from bytes 17 onward whether or not the tag check passed.
		// "lista_entradas" returns 4 bytes and every other name returns 2.
		if(resultSize==2){
			bufferResult = new byte[2];
			bufferResult[0] = response[17];
			bufferResult[1] = response[18];
		}
		else{
			bufferResult = new byte[4];
			bufferResult[0] = response[17];
			bufferResult[1] = response[18];
			bufferResult[2] = response[19];
			bufferResult[3] = response[20];
			
		}
		return bufferResult;

	}

	/// <summary>
	/// Send request and store messages received.
	/// </summary>
	/// <returns>The response of the meter, it is a buffer with indefinite number of received bytes.</returns>
	/// <param name="message">The request message already packed into an structured HDLC stream.</param>
	public byte[] sendAndReceive (byte[] message) {	

		boolean failed = true;	
		boolean sent = false;
		int attempts = 0;
		int waits;
		
		connection.setActive(true);
				
		// **** ensure stability on switching between commands executions
		try {
				Thread.sleep(30);
			}
			catch (InterruptedException ex) {}
		
		// At most 5 attempts. The loop stops at once when send reports nothing written, so a
		// failed send is never repeated. A bad reply is retried with a ping request instead of the
		// original message.
		do {
			sent = connection.send(message)>0;

			if (sent){
				if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,"-> "+currentTimeStamp()+ " "+HexFormatter.toHex(message));
					
				// poll every 30 ms until a response is available or the wait limit is reached
				waits = 0;
				
				// Each pass sleeps 30 ms, and waits is tested before its increment, so one
				// attempt waits up to waitLimit + 1 sleeps. That is 21 × 30 = 630 ms with the
				// default limit of 20, or 51 × 30 = 1530 ms with 50. The wait ends early once the
				// connection reports a response.
				do{
					try {
						Thread.sleep(30);
					}
					catch (InterruptedException ex) {Thread.currentThread().interrupt();}
				}
				while ((waits++<waitLimit) && !connection.hasResponse());
				
				failed = !requests.startsWithDelimiter(response = connection.read());
				// stores messages received
				if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,"<- "+currentTimeStamp()+ " "+HexFormatter.toHex(response));
				if (failed) {
					FileLogger.write(tempFile,"*** detectado fallo de comunicación, solicitamos retransmision");
					message = requests.buildPingRequest();	// method reassign the value of message given in params
					errorCount++;
					}

				attemptCount++;
			}
		}

		while ((++attempts<5) & sent & failed);

		// failed starts true and only a good reply clears it, so after a failed send the block
		// below runs as well.
		if(!sent)
		{
			requests.aborted = true;
			response = new byte[512];	// no reply arrived for this request
			connection.close();	// closes serial port cleanly
			Message failure = handler.obtainMessage(10);
	    	handler.sendMessage(failure);
		}
		
		if(failed){

			connection.close();	// closes serial port cleanly
			Message failure = handler.obtainMessage(20);
	    	handler.sendMessage(failure);
		}
		connection.setActive(false);
		// The response is returned even when every attempt failed, and callers check its tag bytes
		// themselves. When nothing was sent, it is a zero-filled buffer and the run is aborted.
		return response;
	}
	
	/// <summary>
	/// Copies the part of an array between two positions.
	/// </summary>
	/// <returns>A subset of given array.</returns>
	/// <param name="array">The array to get its subset.</param>
	/// <param name="frameOffset">Determines starting point of the subset.</param>
	/// <param name="breakPosition">Determines ending point of the subset (excluded).</param>
	public byte[] subArray(byte[] array,int frameOffset,int breakPosition){
		byte[] result;
		// end must not be below start, or the allocation throws on a negative size. subArray(a, 2,
		// 5) copies a[2], a[3] and a[4].
		result = new byte[breakPosition-frameOffset];
		for (int offsetCount =0; offsetCount<result.length;offsetCount++){
			// frameOffset here is the parameter, not the field.
			result[offsetCount] =array[frameOffset+offsetCount];
		}
		return result;
	}
	
	/**
	 * A new formatter is made on each call, because SimpleDateFormat instances are not
	 * thread-safe.
	 */
	String currentTimeStamp() {
       SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss.SSS");
       String strDate = sdfDate.format(Calendar.getInstance().getTime());
	   return strDate;
	}
	
	/// <summary>
	/// Accumulates the records of a load curve response and writes every complete 48-byte record.
	/// </summary>
	public void processProfileBlock(byte[] buffer, boolean isFirstFile, boolean isFrameIncomplete) {

	int options;int frameSize = requests.readUnsignedByte(buffer,2) - 1; 
	byte[] frameData;

		// find first byte that uniquely points to a block of records, this depends on number of frames and type of frame
		if(isFirstFile){ 
		if(requests.readUnsigned24(buffer, 17 + frameOffset)==0x01) 
			options = indexOfPattern(buffer,new byte[] {(byte)0x02, (byte)0x08, 0x09});
		else if(isFrameIncomplete){// if block of data is spanning more than one message 
			if(requests.readUnsignedByte(buffer, 21 + frameOffset) >= 0x81)	options = 23 + frameOffset;
			else options = 22 + frameOffset;
			}
		else{
			if(frameOffset==0)	options = 22 + frameOffset;
			else 	options = 22 + frameOffset +1; 
			}
		}
		else options = 9 + frameOffset;	// pagination request has the specified number of bytes that make a record easy to parse

		// trim stream to be parsed
		if(requests.readUnsignedByte(buffer, 2)>8){																// when no record start in current block of data, this would cause an exception
			frameData = subArray(buffer, options, frameSize);
			pendingData = requests.concat(new byte[][] {pendingData,frameData});	// stack the registers to one buffer leaving no byte ommited
		}																			// used so that when registers is spanning between two loops from a while, no byte will be missing to make a record
			
		// Because a match at index 0 and no match both return 0, bytes are dropped only when the
		// pattern starts later. Everything before it is then discarded.
		int complexOffset = indexOfPattern(pendingData,new byte[] {(byte)0x02, (byte)0x08, 0x09});	// drop any bytes before the first record start pattern
		if(complexOffset>0){
				frameData = subArray(pendingData, complexOffset, pendingData.length);
				pendingData = frameData;
				FileLogger.write(tempFile,"\n OJOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO \n BUFFER " + HexFormatter.toHex(pendingData)+"/n");
				}

		// Records are 48 bytes, so 100 pending bytes write two records and keep 4 for the next
		// frame. Each record posts its own progress date.
		while(pendingData.length>47){
			lastText = requests.formatDate(pendingData, 4);
			lastText = lastText.substring(0, lastText.length()-6);	// drop the last 6 characters of the date text

			lastValue = " " + lastText;		
			lastMessage = handler.obtainMessage(1, lastValue); 
			handler.sendMessage(lastMessage);

			requests.writeRecordSummary(pendingData,outputFile,tempFile);// parse registers of pendingData inside the method
			frameData = subArray(pendingData,48,pendingData.length);
			pendingData = frameData;
		}

	}
	
	/// <summary>
	/// Send a handshake with encryption keys and return its response.
	/// </summary>
	public void sendAssociationRequest() {

		// ** SEND

		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   AARQ request");
		
		response = sendAndReceive(requests.buildAarqRequest( (byte)0x10));	// AARQ HANDSHAKE
		
		// **** CHECK
		if (response[12 + frameOffset]==(byte) 0x61){
			// a non-zero result or diagnostic means the association was rejected
			boolean rejected = findTagValue(response,(byte)0xA2)!=0;
			// A missing tag gives -1 and also counts as a rejection.
			rejected =  rejected| (findTagValue(response,(byte)0xA3)!=0);

			if(rejected){
				requests.aborted = true;
				if(!requests.pendingRequest){
					lastValue = "X " + this.context.getResources().getString(R.string.error_pass);
					lastMessage = handler.obtainMessage(0, lastValue); 
					}
				else lastMessage = handler.obtainMessage(22);
				
				handler.sendMessage(lastMessage);
				}

			else if(!requests.pendingRequest){
				lastValue = "✓ " + this.context.getResources().getString(R.string.Pass);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);
				}
			}
		else{
			// Only this tag leads to the close request and an abort. Any other unexpected tag
			// leaves aborted as it was.
			if(response[frameOffset+12]==(byte) 0xD8){

				byte[] request = requests.buildCloseRequest();
				if(request!=null){
						response = sendAndReceive(request);	// DISC
					if(response[frameOffset+6]!=(byte) 0x73) requests.aborted = true;
					}

					if(!requests.pendingRequest){
						lastValue = "X error en la conexión, intentelo de nuevo en unos minutos";
						lastMessage = handler.obtainMessage(0, lastValue);
						handler.sendMessage(lastMessage);

						FileLogger.writeBoth(outputFile, tempFile,lastValue.toString());
						}
					// aborted is set even when the close request itself succeeded.
					requests.aborted = true;
				}
			}
		
		if(requests.aborted){
			Message message = handler.obtainMessage(22);
			handler.sendMessage(message);
		}

	}

	/// <summary>
	/// Accumulates the records of an event log response and writes the complete 48-byte records.
	/// </summary>
	public void storeEventBuffer(byte[] buffer, boolean isFirstFile, boolean isFrameIncomplete) {

		int frameSize = requests.readUnsignedByte(buffer,2) - 1; 
		int options;
		byte[] frameData;
		
		// find first byte that uniquely points to a block of records, this depends on number of frames and type of frame
		if(isFirstFile){ 
			if(requests.readUnsigned24(buffer, 17 + frameOffset)==0x01) 
				options = indexOfPattern(buffer,new byte[] {(byte)0x02, (byte)0x08, 0x09});
			else if(isFrameIncomplete) options = 23 + frameOffset;
			else           options = 22 + frameOffset;
		}
		else options = 9 + frameOffset;
		
		// trim stream to be parsed
		frameData = subArray(buffer, options, frameSize);
		pendingData = requests.concat(new byte[][] {pendingData,frameData});	// stack the registers to one buffer leaving no byte ommited
		
		// Every call writes the whole pending buffer in hex to both files and posts the Eventos
		// header as message 0.
		FileLogger.writeBoth(outputFile,tempFile,"buffer :"+HexFormatter.toHex(pendingData));
		lastValue = "\n Eventos";
		lastMessage = handler.obtainMessage(0,lastValue); 
		handler.sendMessage(lastMessage);
		// 150 pending bytes write three 48-byte records and keep 6.
		while(pendingData.length>47){
			requests.writeRecordSummary(pendingData,outputFile,tempFile);
			frameData = subArray(pendingData,48,pendingData.length);
			pendingData = frameData;
		}
	
	}
	
	/// <summary>
	/// Send an request to initiate comunication between sonda and phone and return its response.
	/// </summary>
	public void sendSnrmRequest() {

		// ** SEND			
		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   SNRM request");
		
		response = sendAndReceive(requests.buildSnrmRequest());	// SNRM request
		
		// **** CHECK VALID CONNECTION RESPONSE 
		frameOffset= getResultCode(response);
		if(response[frameOffset+6]!=(byte) 0x73){
			requests.aborted = true;
			if(!requests.pendingRequest){
				lastValue = this.context.getResources().getString(R.string.error_de);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);

				if(response[frameOffset+6]==(byte) 0x1F) {	// meter answered in disconnected mode
					FileLogger.write(outputFile,"Respuesta a la inicialización SNRM \nHDLC Disconnected Mode");
				}
				
			}
			else{
				lastMessage = handler.obtainMessage(20);
				handler.sendMessage(lastMessage);
			}
		}
		else {
				if(!requests.pendingRequest){
					lastValue = "✓ " + this.context.getResources().getString(R.string.Client);
					lastMessage = handler.obtainMessage(0, lastValue); 
					handler.sendMessage(lastMessage);
				}
			}
	}
	
	/// <summary>
	/// Closes the association and the HDLC link.
	/// </summary>
	void sendDisconnect(){
	// ** SEND
		
		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,"\n"+currentTimeStamp()+"***   DisconnectRequest");
		byte[] releaseRequest = requests.buildReleaseRequest();
		
		// send release request and check response
		if(releaseRequest!=null){
			response = sendAndReceive(releaseRequest);
			// A response shorter than 13 bytes is not treated as a failure.
			if(response.length>=13&&response[frameOffset+12]!=(byte) 0x63) requests.aborted = true;
			}
		
		// close the device session
		byte[] disConnect = requests.buildCloseRequest();
		// Either request is skipped when its builder returns null.
		if(disConnect!=null){
			response = sendAndReceive(disConnect);
			if(response[frameOffset+6]!=(byte) 0x73) requests.aborted = true;}
	}

	/// <summary>
	/// Gets quality closures and stores them into corresponding files.
	/// </summary>
	public void readClosures() {
		// ** SEND		
		if(requests.debugOn) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Cierres");

		if(requests.debugOn) FileLogger.write(tempFile,"\n* Lectura period : "+1+" tariff contract : "+1);

		response = sendAndReceive (requests.buildReadRequest(1, 1));
		
		// The closure section, header included, is written only when the response has at least 21
		// bytes and the 24-bit value at 18 is above zero.
		if (response.length>=21){
			if (requests.readUnsigned24(response, 18)>0x00){
				FileLogger.writeBoth(outputFile,tempFile,"\n* Lectura de cierres CONTRATO : "+1);
				FileLogger.writeBoth(outputFile,tempFile,"PERIODO;FECHA INI;HORA INI;FECHA FIN;HORA FIN;Active Energy Import +A, absolut;Active Energy Export -A, absolut;Reactive Energy QI +Ri, absolut;Reactive Energy QII +Rc, absolut;Reactive Energy QIII -Ri, absolut;Reactive Energy QVI -Rc, absolut;Active Energy Import +A, incremental;Active Energy Export -A, incremental;Reactive Energy QI +Ri, incremental;Reactive Energy QII +Rc, incremental;Reactive Energy QIII -Ri, incremental;Reactive Energy QVI -Rc, incremental;FECHA;HORA;Maximetro");

				downloadClosuresRange(1,1);
				}
				
		}
	}
	
	/// <summary>
	/// Gets hourly load curve and stores it into corresponding files.
	/// </summary>
	public void readLoadCurve() {
		// ** SEND		
		if(requests.debugOn) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Curva horaria");

		response = sendAndReceive (requests.buildTotalsRequest());

		// ** CHECK RESPONSE AND KEEP RECORD SUMMARY
		int totalRegisters = 0;
		if(response[12 + frameOffset]!=(byte) 0xC4) {
			requests.aborted = true;
			if(!requests.pendingRequest){
				lastValue = "X " + this.context.getResources().getString(R.string.hide_curva_carga);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);
			}
		}
		else{ 
			totalRegisters =requests.readUnsignedShort(response, 19 + frameOffset);
			int maxRegisters = requests.pageCount*12;
			FileLogger.writeBoth(outputFile,tempFile,"\n* Lectura de curva de carga (lecturas incrementales)");
			if(totalRegisters==0) FileLogger.writeBoth(outputFile,tempFile,"- no existen registros");
			// The count is capped at pageCount * 12, so a pageCount of 3 follows at most 36
			// records.
			if(totalRegisters>=maxRegisters) totalRegisters = maxRegisters;
		}

		// ** SEND
		boolean sendReaders = false;
		boolean pageNavigation = false;
		// Counts page requests against totalRegisters. The body runs at most totalRegisters - 1
		// times, so 3 registers give at most 2 page requests. With 0 registers the body still runs
		// once, because the test comes after it.
		int closingsCounter = 1;	
		boolean liquidationLimit = false;		
		// The curve request is sent even when the totals check above set aborted; in that case the
		// paging loop below is skipped.
		response = sendAndReceive (requests.buildCurveRequest());
		
		if (response[12+ frameOffset]!=(byte)0xc4) {
			liquidationLimit = true;	// if first message is garbage then don't navigate between blocks
			requests.aborted = true;
			}
		else{
			if (response[16+  frameOffset]==0x01) {
				if(!requests.pendingRequest){
					lastValue = "X " + this.context.getResources().getString(R.string.hide_curva_carga);
					lastMessage = handler.obtainMessage(0, lastValue); 
					handler.sendMessage(lastMessage);
				
					FileLogger.writeBoth(outputFile,tempFile, "- revisar el rango de fechas respecto a la fecha del contador");
					liquidationLimit = true;
					}
				}
			else{
				if(!requests.pendingRequest){
					lastValue = this.context.getResources().getString(R.string.show_curva_carga);
					lastMessage = handler.obtainMessage(0, lastValue); 
					handler.sendMessage(lastMessage);
					}
				FileLogger.writeBoth(outputFile,tempFile,"FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4");
				
				if (isFrameIncomplete(response)) sendReaders = true;
				processProfileBlock(response,true,sendReaders);
				}
			}

		if(!requests.aborted&!liquidationLimit){
			byte last_tag1 = response[16 + frameOffset];	
			byte last_tag2 = response[17 + frameOffset];
			byte last_tag3 = response[18 + frameOffset];
			byte last_tag4 = response[19 + frameOffset];
			do {
				if(sendReaders){
					response = sendAndReceive(requests.buildSessionRequest());//  send
					processProfileBlock(response, false, sendReaders);// if it continues data blocks are send
					}

				byte[] msgPtr = {last_tag1,last_tag2,last_tag3,last_tag4}; 
				response = sendAndReceive(requests.buildWriteRequest(msgPtr));// send last data 

				if(requests.startsWithDelimiter(response )){						// paging send garbage instead of complete data, recover avoiding hang-up
					if (response.length>17 && response[15 + frameOffset] ==0x01) liquidationLimit =true;
					if (response.length>7){
						// This control byte means the meter holds no record for the pointer just
						// sent. The pointer is moved on by one and written back into bytes 16 to
						// 19, where the reads below pick it up as the next pointer. For example,
						// bytes 18 and 19 of 0x12 0xff become 0x13 0x00, while 0x12 0x05 becomes
						// 0x12 0x06.
						if(response[frameOffset+6]==(byte)0x97){	// no data for this pointer, move it to the next record
							response[16 + frameOffset] = msgPtr[0];
							response[17 + frameOffset] = msgPtr[1];
							response[18 + frameOffset] = msgPtr[2];
							if(msgPtr[3] == (byte)0xff){
								response[18 + frameOffset] = (byte) (msgPtr[2]+1);	// next record should be asked
								response[19 + frameOffset] = (byte)0x00;
								}
							else response[19 + frameOffset] = (byte) (msgPtr[3]+1);	// next record should be asked
							}
						else processProfileBlock(response, true, sendReaders);	//*** parse received bytes
						}
					// end of block detection
					last_tag1 = response[16 + frameOffset];	// last_tag will be reassigned at every loop
					last_tag2 = response[17 + frameOffset];
					last_tag3 = response[18 + frameOffset];
					last_tag4 = response[19 + frameOffset];
					}
				else requests.aborted=true;
				
				// **pagination indicator
				pageNavigation = response[15 + frameOffset]==0;
			} 
			while (pageNavigation & closingsCounter++<totalRegisters-1&!liquidationLimit& !requests.aborted);
		}
	}

	/// <summary>
	/// Reads the power quality settings and counters, then downloads the quality event log.
	/// </summary>
	public void readQualityEvents() {
		// ** SEND		
		if(requests.debugOn) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Ristra de eventos");

		FileLogger.writeBoth(outputFile,tempFile,"\n * Lectura de la programacion de parametros de calidad de servicio");

		FileLogger.writeBoth(outputFile,tempFile,"Valor nominal de tension (V) :"+requests.readUnsignedShort(readRegister("tension"),0));
		// Integer division drops the fraction, so a stored 1050 prints as 10.
		FileLogger.writeBoth(outputFile,tempFile,"Consigna superior de tension (%) :"+requests.readUnsignedShort(readRegister("consigna_superior"),0) / 100);
		FileLogger.writeBoth(outputFile,tempFile,"Consigna inferior de tension (%) :"+requests.readUnsignedShort(readRegister("consigna_inferior"),0) / 100);
		FileLogger.writeBoth(outputFile,tempFile,"Umbral de serparacion entre tension baja y falta de tension (%) :"+requests.readUnsignedShort(readRegister("umbral"),0) / 100);
		// Divided by 60 and truncated, so 190 prints as 3.
		FileLogger.writeBoth(outputFile,tempFile,"Duracion minima de falta de tension (min) :"+requests.readUnsignedShort(readRegister("duracion_falta"),0) / 60);
		FileLogger.writeBoth(outputFile,tempFile,"Duracion minima de tension sobre limites (min) :"+requests.readUnsignedShort(readRegister("duracion_superior"),0) / 60);
		FileLogger.writeBoth(outputFile,tempFile,"Duracion minima de tension bajo limites (min) :"+requests.readUnsignedShort(readRegister("duracion_inferior"),0) / 60);

		FileLogger.writeBoth(outputFile,tempFile,"\n * Petición de incidencias");
		FileLogger.writeBoth(outputFile,tempFile,"Numero de veces que ha ocurrido falta de tension :"+requests.readUnsignedShort(readRegister("numero_caidas"),0));
		FileLogger.writeBoth(outputFile,tempFile,"Numero de veces tension bajo limites en cualquier fase :"+requests.readUnsignedShort(readRegister("numero_inferior"),0));
		FileLogger.writeBoth(outputFile,tempFile,"Numero de veces tension sobre limites en cualquier fase :"+requests.readUnsignedShort(readRegister("numero_superior"),0));

		// The event log is downloaded only when this count is at least 1.
		int eventCount = requests.readInt32(readRegister("lista_entradas"),0);
		//****** when there is a log the client will download up to the last record available

		if(eventCount>=1){

			FileLogger.writeBoth(outputFile,tempFile,"Numero de eventos en el log Finisehd Power Quality Event :"+eventCount);
						      
			downloadEventLog();
		}
	}

	/// <summary>
	/// Gets date-time of the meter clock and stores it.
	/// </summary>
	public void readClock() {
		// ** SEND		
		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Hora");

		response = sendAndReceive (requests.buildClockRequest());

		// ** CHECK RESPONSE AND KEEP RECORD SUMMARY
		if(response[12 + frameOffset]!=(byte) 0xC4) requests.aborted = true;
		else requests.writeDeviceTime(response,outputFile,tempFile);
			
	}

	/// <summary>
	/// Gets instantaneous measurements and shows them to users.
	/// </summary>
	public void readInstantaneous() {
		// ** SEND		
		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Instantaneos");

		// ** SEND and CHECK RESPONSE 
		do {

			// While pendingRequest is set, this repeats as long as waitingAck stays set. Nothing
			// in the loop clears waitingAck, so the loop ends only when that flag changes or a bad
			// tag sets aborted.
			response = sendAndReceive (requests.buildInstantRequest());
			if(response[12 + frameOffset]!=(byte) 0xC4){
				requests.aborted = true;
				if(!requests.pendingRequest){
					lastValue = "X " + this.context.getResources().getString(R.string.hide_instantaneos);
					lastMessage = handler.obtainMessage(0, lastValue); 
					handler.sendMessage(lastMessage);
				}
			}
			else if(requests.pendingRequest){
				// While pendingRequest is set, the raw values are posted as messages 60 to 68
				// instead of being written to the file.
				lastValue = requests.readInt32(response, 56 + frameOffset);
				lastMessage = handler.obtainMessage(60, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readInt32(response, 66 + frameOffset);
				lastMessage = handler.obtainMessage(61, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 76 + frameOffset);
				lastMessage = handler.obtainMessage(62, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 38 + frameOffset);
				lastMessage = handler.obtainMessage(63, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 35 + frameOffset);
				lastMessage = handler.obtainMessage(64, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 44 + frameOffset);
				lastMessage = handler.obtainMessage(65, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 41 + frameOffset);
				lastMessage = handler.obtainMessage(66, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 50 + frameOffset);
				lastMessage = handler.obtainMessage(67, lastValue); 
				handler.sendMessage(lastMessage);
				
				lastValue = requests.readUnsignedShort(response, 47 + frameOffset);
				lastMessage = handler.obtainMessage(68, lastValue); 
				handler.sendMessage(lastMessage);
			}
			else{
				requests.writeInstantValues(response,outputFile,tempFile);
				lastValue = this.context.getResources().getString(R.string.show_instantaneos);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);
			}
		}
		while (requests.waitingAck & requests.pendingRequest & !requests.aborted);
	}

	/// <summary>
	/// Gets serial number and barcode identifier
	/// </summary>
	public void readSerialAndBarcode() {
		// ** SEND
		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   GetDLMS Serial");

		response = sendAndReceive (requests.buildSerialRequest());

		// ** CHECK RESPONSE AND KEEP RECORD SUMMARY
		if(response[12 + frameOffset]!=(byte) 0xC4) requests.aborted = true;
		else requests.writeGeneralInfo(response,outputFile,tempFile);

		// ***************************************************

		if(requests.debugOn&!requests.pendingRequest) FileLogger.write(tempFile,currentTimeStamp()+"***   GetUNESA Barcode Identifier");

		response = sendAndReceive (requests.buildBarcodeRequest());

		// ** CHECK RESPONSE AND KEEP RECORD SUMMARY
		if(response[12 + frameOffset]!=(byte) 0xC4){
			requests.aborted = true;
			if(!requests.pendingRequest){ 
				lastValue = "X " + this.context.getResources().getString(R.string.cups);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);
				}
		}
		else{
			requests.writeEquipmentId(response,outputFile,tempFile);
			if(!requests.pendingRequest){ 
				lastValue = "✓ " + this.context.getResources().getString(R.string.cups);
				lastMessage = handler.obtainMessage(0, lastValue); 
				handler.sendMessage(lastMessage);
			}
			// A good barcode response clears any abort set by the serial request above.
			requests.aborted = false;			
		}

		// longer wait for these meters
		if(response[frameOffset+19]==(byte)0x5a) waitLimit = 50;
		if(response[frameOffset+19]==(byte)0x43) waitLimit = 50;
	}

	/// <summary>
	/// Transmit all the data from different periods and advise when it process the last request message.
	/// </summary>
	@Override
	public void run () {

		Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND);	// show other process about the priority of this thread

		// Default poll limit for sendAndReceive, about 630 ms per attempt, which
		// readSerialAndBarcode may raise to 50. The constructor leaves it at 0, so it has to be
		// set here before the first send.
		waitLimit = 20;

		if(!requests.pendingRequest){// do not create files when only current values are requested
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd@HH_mm");
			Date fecha = new Date();
			String date = format.format(fecha); 	
			
			stamp = date; 
			tempFile = null;	// reset the attribute to avoid retaining previous value
			outputFile= null;	
			if(requests.cups!=null)  outputFile = FileLogger.createFile(this.context, stamp+"_"+requests.cups);// get a new file
			else outputFile = FileLogger.createFile(this.context, date);

			if(outputFile ==null){
				requests.aborted=true;
				lastMessage = handler.obtainMessage(45);
				handler.sendMessage(lastMessage);
			
			}
			if (requests.debugOn){	//  attach suffix to this file
				tempFile = FileLogger.createFile(this.context, stamp+"temp");
				if(tempFile==null) requests.aborted=true;}
			
			 // Message 45 reports that a file could not be created.
			 if(requests.aborted){
				 lastMessage = handler.obtainMessage(45);
			     handler.sendMessage(lastMessage);
			     }
			else{
			 // **** INSERT HEADER DATA			
				if(requests.debugOn){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                FileLogger.write(tempFile,"Info Adicional \n"+sdf.format(fecha)+"\nSonda : "+connection.getProbeName()+"\nDatos solicitados \n server addres "+requests.getServerAddress()+ " client addres "+requests.getClientAddress()+"\n dias "+requests.pageCount);
	                }
	
				if (AppSettings.primePurchased) FileLogger.writeBoth(tempFile,outputFile,"Home - SmartMeter Historics\n");			
				else {
					if(AppSettings.demoActive)FileLogger.writeBoth(tempFile,outputFile,"Home - SmartMeter Historics - MODO DEMO\n");
				}
	
				FileLogger.writeBoth(tempFile,outputFile,"Informacion obtenida a partir de la descarga de datos registrados en la memoria del contador\n");
				FileLogger.writeBoth(outputFile,tempFile,"Intervalo medido entre "+requests.dateFrom+" y "+requests.dateTo+"\n");

				//  RECORD DATA
				if(requests.cups!=null) FileLogger.writeBoth(outputFile,tempFile,"Celda identificacion de cliente :;"+requests.cups+"\n");
			}
		}	

		// init
		sendSnrmRequest();
		// sendSnrmRequest runs first because it sets frameOffset, which every later exchange
		// reads.
		if (!requests.aborted)	sendAssociationRequest();

		// download
		if(!requests.aborted)
			if(!requests.pendingRequest) readSerialAndBarcode();		
		if(!requests.aborted) 
			if(!requests.pendingRequest) readClock();
		if(!requests.aborted) 
		   if(requests.loadCurveEnabled) 
			   if(!requests.pendingRequest) readLoadCurve();
		if(!requests.aborted) 
		   if(requests.closingsEnabled) 
		   	   if(!requests.pendingRequest) readClosures();
		if(!requests.aborted)
			if(requests.eventsEnabled)
				if(!requests.pendingRequest) readQualityEvents();					    
		// While pendingRequest is set, every other read is skipped and only instantaneous values
		// are polled.
		if(!requests.aborted)
			if(requests.instantEnabled || requests.pendingRequest) 	
				readInstantaneous();
		
		// disconnect
			if(!requests.aborted)  sendDisconnect();		

		// Message 31 reports an aborted run and 30 a completed one. The disconnect above is sent
		// only when the run was not aborted.
		if(requests.aborted){
			lastMessage = handler.obtainMessage(31);
			handler.sendMessage(lastMessage);
		}
		else{
			if(!requests.pendingRequest){
				lastValue = "✓ Final satisfactorio" ;
				lastMessage = handler.obtainMessage(0,lastValue); 
				handler.sendMessage(lastMessage);
				}
			lastMessage = handler.obtainMessage(30);
			handler.sendMessage(lastMessage);
			}

		// ****** do NOT include closing stuff when montiring data
		if(!requests.pendingRequest){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date fecha2 = new Date();
	        if (requests.debugOn){
	            String levelHome = AppSettings.primePurchased? "funcion completa" : "limitacion a 2" ;
	            String cierLabel = requests.closingsEnabled? "pedimos cierres si, ": "pedimos cierres no, " ;
	            String curLabel = requests.loadCurveEnabled? "curva si": "curva no, " ;
	            String instLabel = requests.instantEnabled? "instantaneos si": "instantaneos no" ;
	
	            FileLogger.write(tempFile,sdf.format(fecha2)+"\nInfo adicional\n\nSonda : "+connection.getProbeName()+"\n"+levelHome+"\n"+cierLabel+curLabel+instLabel+"\nversion : 1.24");
	            FileLogger.write(tempFile,"** errores "+errorCount+" de "+attemptCount+" registros **");
	        	}
	
	        FileLogger.writeBoth(tempFile,outputFile,"\nFinal del documento\nGracias por usar SmartMeter Historics\nUn producto de Acme Power");
	
	        if (requests.debugOn) {
	            // ****** export file with hexadecimal registers to an user folder
	            File file;
				try {
					file = FileLogger.createFile(this.context, stamp+"debug");
					HexFormatter.exportFile(1,"SMHistorics dfil",tempFile,file);
					// The hex log is deleted after it has been exported to the debug file.
					tempFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				}
	
	        DataExporter.export(this.context, FileLogger.outputDir);	// show content created and storage path
			}
		}
}
