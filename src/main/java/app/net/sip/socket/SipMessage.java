/*
 * Holds one SIP-C/2.0 text message as a first line, a header map and an optional body, and
 * converts between that form and wire text. parse splits a packet at its first blank line and
 * reads head lines into the first line and headers. create fills a MessageFormat template and
 * passes it through parse. toString rebuilds the wire text and recomputes the L header from the
 * body.
 */
package app.net.sip.socket;

import app.config.DiagLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 短连接服务消息基类
 * 
 */
public class SipMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String firstLine = null;	//协议结果行:对于请求，是方法行；对于响应，是状态行
	private Map<String,String> headers;	//所有头域,放到HashMap中
	private String body = null;
	
	public SipMessage(String firstLine, Map<String,String> headers, String body)
	{
		this.firstLine = firstLine;
		// The map is kept by reference, so later changes made by the caller or through getHeaders
		// show up in this message.
		this.headers = headers;
		this.body = body;
	}
	
	public SipMessage(String firstLine, Map<String,String> headers)
	{
		this(firstLine, headers, null);
	}
	
	public SipMessage(String firstLine)
	{
		this(firstLine, new HashMap<String,String>(), null);
	}
	
	/**
	 * 从报文中分析消息
	 */
	public static SipMessage parse(String packet)
	{
		SipMessage msg = new SipMessage(null);
		//空包
		if(packet == null || packet.isEmpty())
			return null;
		
		String msgHead = null, msgBody = null;
		// The head and body are split at the first blank line; a blank line inside the body stays
		// in the body. Without a body the whole packet is read as head and the body stays null.
		String[] parts = packet.split("\r\n\r\n", 2);//0-msgHead,1-msgBody
		// A packet such as "X\r\n\r\n" has an empty second part, so it falls to the else branch
		// and the whole packet is read as head.
		if(parts!=null && parts.length==2 && !parts[1].isEmpty())
		{
			msgHead = parts[0];
			msgBody = parts[1];
		}
		else
		{
			msgHead = packet;
		}
		//解析消息头
		if(msgHead != null)
		{
			// StringTokenizer treats \r and \n each as a delimiter and skips empty tokens, so
			// blank lines never reach the header code.
			StringTokenizer st = new StringTokenizer(msgHead, "\r\n");
			while(st.hasMoreTokens())
			{
				String line = st.nextToken();
				
				//请求\响应行
				if(line.indexOf("SIP-C/2.0") != -1)
				{
					msg.firstLine = line;
					continue;
				}
				
				//所有消息头都形如key : value
				int i = line.indexOf(":");
				if(i < 0)
					continue;
				// The name keeps any spaces before the colon while the value is trimmed; a
				// repeated name keeps only its last value.
				msg.headers.put(line.substring(0,i), line.substring(i+1).trim());
			}
		}
		//如果有消息主体，解析之
		if(msgBody != null)
		{
			msg.body = msgBody;			
		}
		
		return msg;
	}

	/**
	 * 创建消息
	 * 
	 * @param tmp
	 *                - 消息模板字符串
	 * @param args
	 *                - 模板参数集合
	 * @param body
	 *                - 消息正文
	 */
	public static SipMessage create(String tmp, Object[] args, String body)
	{
		SipMessage msg = null;

		// 替换模板中的参数
		String message = MessageFormat.format(tmp, args);

		// 加两个回车换行
		if (!message.endsWith("\r\n\r\n"))
		{
			if (message.endsWith("\r\n"))
			{
				message += "\r\n";
			}
			else
			{
				message += "\r\n\r\n";
			}
		}

		// 处理好消息主体
		if (body != null)
		{
			msg = SipMessage.parse(message + body);
		}
		else
		{
			msg = SipMessage.parse(message);
		}

		return msg;
	}
	
	/**
	 * 添加消息头
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	/**
	 * 删除消息头
	 */
	public void removeHeader(String key)
	{
		headers.remove(key);
	}
	
	/**
	 * 获取消息头
	 */
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * 设置消息头
	 */
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	/**
	 * 判断是否包含消息头
	 */
	public boolean hasHeader(String key)
	{
		return headers.containsKey(key);
	}
	
	/**
	 * 获取第一行
	 */
	public String getFirstLine()
	{
		return firstLine;
	}

	/**
	 * 设置第一行
	 */
	public void setFirstLine(String firstLine)
	{
		this.firstLine = firstLine;
	}

	/**
	 * 获取消息体
	 * @return the body
	 */
	public String getBody()
	{
		return body;
	}

	/**
	 * 设置消息体
	 * @param body the body to set
	 */
	public void setBody(String body)
	{
		this.body = body;
	}

	/**
	 * 获取所有消息头
	 * @return the headers
	 */
	public Map<String, String> getHeaders()
	{
		return headers;
	}

	/**
	 * 设置所有消息头
	 * @param headers the headers to set
	 */
	public void setHeaders(Map<String, String> headers)
	{
		this.headers = headers;
	}
	
	/**
	 * 是否有消息主体
	 */
	public boolean hasBody()
	{
		return body != null && !body.isEmpty();
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		//协议行
		sb.append(firstLine + "\r\n");
		//头域
		for(Map.Entry<String, String> header:headers.entrySet())
		{
			if(header.getKey()==null || header.getValue()==null)
				continue;
			//跳过已有的头域L，下面按消息体长度重新生成
			if(header.getKey().equals("L"))
				continue;
			sb.append(header.getKey() + ": " + header.getValue() + "\r\n");
		}
		//空行+body
		if(hasBody())
		{
			//以UTF-8编码获取字节数,加到头域L中
			try
			{
				// L gives the body length in UTF-8 bytes, not characters, so a body of "é"
				// produces "L: 2".
				sb.append("L"+": "+body.getBytes("UTF-8").length+"\r\n");
			}
			catch(UnsupportedEncodingException e)
			{
				DiagLog.log(5, "toString error!!!", e);
			}
			sb.append("\r\n");
			sb.append(body);
		}
		else
		{
			sb.append("\r\n");
		}
		
		return sb.toString();
	}

	public static boolean isSameDialog(SipMessage msg1, SipMessage msg2)
	{
		if(msg1==null || msg2==null)
		{
			return false;
		}

		String msg1_I = msg1.getHeader("I");
		String msg2_I = msg2.getHeader("I");
		String msg1_Q = msg1.getHeader("Q");
		String msg2_Q = msg2.getHeader("Q");

		if(msg1_I==null || msg2_I==null || msg1_Q==null || msg2_Q==null)
		{
			return false;
		}

		return msg1_I.equals(msg2_I) && msg1_Q.equals(msg2_Q);
	}
	
	public static String dialogKey(SipMessage msg)
	{
		if(msg == null)
		{
			return null;
		}
		else
		{
			return msg.getHeader("I") + msg.getHeader("Q");
		}
	}
}
