package mil.bravinix.nrl.protosd.api.distobjects;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * This class takes as input a string and a range of IP Multicast addresses& outputs an address and port to use
 * for a socket in the chat room.
 * <p></p>
 * The address space string is parsed into ranges separated by commas; the MD5 hash of the name
 * selects one address out of all the ranges.
 * <p></p>
 * For example, if addr were 225.0.0.1-225.0.0.10, then the IP addresses went from 225.0.0.1 to 225.0.0.10, giving 10 IP addresses the chat room can hash to.
 * <p></p>
 * Usage:  MulticastAddressPool.getMulticastAddress( sdObject, chatroomname, addressSpace );
 */
public class MulticastAddressPool
{

	/** Our logger */
	private static final Logger logger = Logger.getLogger(MulticastAddressPool.class.getName());

	/**
	 * Get the small set of IP addresses the application will use to
	 * hash chat rooms to.  This method will return an address/port combination.
	 * @param mcastAddressName For example, "MyRoom" would lookup the corresponding multicast address
	 * using the given mapping criteria.
	 * @param mcast_addr_space String formatted as "startAddress-endAddress,startAddress2-endAddress2"
	 * */
	public static InetSocketAddress getMulticastAddress( SDObject sdObject, String mcastAddressName, String mcast_addr_space )
	{
		// Parse the IP range
		// First, detect if there's a comma
		long address_index =0;

        int address_space_size = 0;
        HashSet<MulticastRange> mcast_ranges = new HashSet<MulticastRange>();
        int pos = 0;
        // Splits on commas. A bad range is logged and skipped, so the remaining ranges still form
        // the pool.
        while (mcast_addr_space.indexOf(",",pos)>0){
            try{
                mcast_ranges.add(new MulticastRange(mcast_addr_space.substring(pos,mcast_addr_space.indexOf(",",pos))));}
            catch(UnknownHostException uhe){
                logger.severe("Unknown host using multicast range: "+ mcast_addr_space.substring(pos,mcast_addr_space.indexOf(",",pos)));
                uhe.printStackTrace();
            }
            catch(NotAMulticastAddress naa){
                logger.severe("Not a valid multicast range: "+ mcast_addr_space.substring(pos,mcast_addr_space.indexOf(",",pos)));
                naa.printStackTrace();
            }

            // Continue after the comma
            pos = mcast_addr_space.indexOf(",",pos) + 1;
        }
        // The text after the last comma, or the whole string when there is no comma.
        try{
            mcast_ranges.add(new MulticastRange(mcast_addr_space.substring(pos)));}
        catch(UnknownHostException uhe){
            logger.severe("Unknown host using multicast range: "+ mcast_addr_space.substring(pos));
            uhe.printStackTrace();
        }
        catch(NotAMulticastAddress naa){
            if (mcast_addr_space.indexOf(",",pos)>0){
                logger.severe("Not a valid multicast range: "+ mcast_addr_space.substring(pos,mcast_addr_space.indexOf(",",pos)));
            }else{
                logger.severe("Not a valid multicast range: "+ mcast_addr_space);
            }
            naa.printStackTrace();
        }


		// Determine the number of addresses we have to choose from
        for(MulticastRange mr: mcast_ranges){
            address_space_size += mr.getSpaceSize();

        }
		logger.fine("There are " + address_space_size + " addresses in the ranges provided.");
		if (address_space_size == 0) {
			throw new IllegalArgumentException("No valid multicast range in " + mcast_addr_space);
		}

		// Convert chatRoom name to IP address

		byte[] current=null;
		try {
			// On hash failure the whole JVM exits.
			current = md5hash(mcastAddressName);
		} catch (UnsupportedEncodingException uee) {
			logger.severe("Unable to generate chat room IP address!");
			uee.printStackTrace();
			System.exit(-1);
		} catch (NoSuchAlgorithmException nsae) {
			logger.severe("Unable to generate chat room IP address!");
			nsae.printStackTrace();
			System.exit(-1);
		}

		if (current==null)
		{
			logger.severe("Error creating IP address from chatroom name!");
		}

		// The md5hash will give us 16 bytes.
		// We need a 32-bit (4 byte) unsigned number

		long big_number =
			Math.abs((current[0]))*255*255*255+
			Math.abs((current[1]))*255*255+
			Math.abs((current[2]))*255+
			Math.abs((current[3]));

		// Each byte's absolute value is 0..128, weighted by powers of 255, so the maximum
		// 2130771968 fits in int. For bytes 1,2,3,4 this gives 16581375+130050+765+4 = 16712194.
		// The same name and ranges always give the same address.
		address_index = big_number % address_space_size;

        boolean done = false;
        MulticastRange chosen_range = null;
        // Walks the ranges in HashSet order, which decides where an index lands. With sizes 10
        // then 5 and index 12, the first range is skipped and index 2 of the second is used.
        for (MulticastRange mr: mcast_ranges){
            if (!done && mr.getSpaceSize()<=address_index){
                address_index -= mr.getSpaceSize();
            }else if (!done){
                done = true;
                chosen_range = mr;
            }
        }


		// Always re-convert from range, just to validate.
		InetAddress inetaddr = chosen_range.getAddressByIndex(address_index);

		// Just make this one from the default
		int availPort;
		// With no SDObject, as from main, port 5250 is used.
		if(sdObject == null)         {
			availPort = 5250;
		}  else {
			availPort = sdObject.getSDPropertyValues().getMulticastPort();



		}

		return new InetSocketAddress(inetaddr, availPort);
	}

	/**
	 * Generate md5 hash of a string
	 */
	private static byte[] md5hash(String plaintext)
	throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] retVal=null;
		MessageDigest md=null;

		md = MessageDigest.getInstance("MD5");
		// ISO-8859-1 gives one byte per char, so length() matches the byte count. Characters
		// outside Latin-1 become '?'.
		md.update(plaintext.getBytes("iso-8859-1"), 0, plaintext.length());
		retVal = md.digest();

		return retVal;
	}

	/**
	 * Code below simply meant for testing chat room's addresses from command line
	 * @param args
	 */
	public static void main(String[] args)
	{
		HashSet<String> rooms = new HashSet<String>();
		boolean done = false;
		for (String arg: args)
		{
			if (!done && !arg.equals("addr"))
			{
				rooms.add(arg);
			}
			else
			{
				done = true;
			}
		}


		done = true;
		String address_range = "224.0.0.1-224.0.0.20";
		for (String arg: args)
		{
			if (arg.equals("addr"))
			{
				done = false;
			}

			if(!done)
			{
				address_range = arg;
			}
		}

		for (String room: rooms)
		{
			System.out.println(room + " -> " + getMulticastAddress(null,room,address_range));
		}

	}


}
