/*
 * Backs a Swing table of wallet tokens and tracks a second list of committed tokens, which are
 * reserved so they are not picked again. The constructor copies the given tokens, and the
 * signature key comes from the plugin's login secrets until setSigKey replaces it. commitTokens
 * and uncommitTokens add tokens to or drop them from the reserved set. getAvailableTokens picks
 * uncommitted, unspent, validly signed tokens of one issuer. spendTokens then removes tokens from
 * both lists, and mergeTokens swaps in a new token list. Both of these notify listeners through
 * fireTableDataChanged.
 */
package org.renritro.spark.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLToken;

/*
 * Table model for the tokens in the wallet. The "Valid" column shows whether
 * the token's signature verifies against the logged-in user's signature
 * verification key.
 */
public final class TokenTableModel extends AbstractTableModel
{
    private final String[] M_ColumnNames = { "Serial no.", "Amount", "Asset",
    											  		   "Issuer", "Valid" };
    private List<XMLToken> m_TokenList;
    private SafeClient m_Plugin;
    /**
     * Tokens reserved for a pending use; getAvailableCount, getAvailableTokens and isAvailable
     * treat them as unavailable.
     */
    private List<XMLToken> m_CommittedTokens;
    
    // User's signature verification key
    private PublicKey m_SigKey;

    public TokenTableModel(ArrayList<XMLToken> tokens, SafeClient plugin)
    {
        m_TokenList = Collections.synchronizedList(
                                              new ArrayList<>(tokens));
        m_CommittedTokens = Collections.synchronizedList(
                                             new ArrayList<XMLToken>(m_TokenList.size()));
        m_Plugin = plugin;
        m_SigKey = m_Plugin.getLoginSecrets().getVPKey();
    }
    
    public int getAvailableCount(String issuer)
    {
    	// A null, empty or "-none-" issuer counts across all issuers: with 5 tokens and 2
    	// committed the result is 3.
    	if(issuer == null || issuer.isEmpty() ||
    									issuer.equals("-none-"))
    		return getRowCount() - m_CommittedTokens.size();
    	
    	int rawCnt = 0;
    	for(XMLToken tok: m_TokenList)
    	{
    		if(tok.getIssuer().equals(issuer))
    			++rawCnt;
    	}
    	
    	int commitCnt = 0;
    	for(XMLToken tok: m_CommittedTokens)
    	{
    		if(tok.getIssuer().equals(issuer))
    			++commitCnt;
    	}
    	
    	// Tokens of this issuer minus its committed ones, e.g. 4 held and 1 committed gives 3.
    	return rawCnt - commitCnt;
    }

    @Override
    public int getRowCount()
    {
        return m_TokenList.size();
    }

    @Override
    public int getColumnCount()
    {
        return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col)
    {
        if (col < 0 || col >= M_ColumnNames.length)
            return null;
        return M_ColumnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // Out-of-range cells yield null, which getColumnClass relies on when the table is empty.
        if (row >= m_TokenList.size() || row < 0)
            return null;
        if (col < 0 || col >= M_ColumnNames.length)
            return null;
        
        XMLToken tok = m_TokenList.get(row);
        Object ret = null;
        switch(col)
        {
            case 0:
                ret = tok.getSerialNumber();
                break;
            case 1:
                ret = new Double(tok.getQuantity());
                break;
            case 2:
                ret = tok.getAsset();
                break;
            case 3:
                ret = tok.getIssuer();
                break;
            // The signature is checked again on every call, so the column follows any key set
            // through setSigKey.
            case 4:
                // Valid only if the token's signature verifies against the
                // user's signature verification key.
                if (tok.validateSig(m_SigKey) == true)
                {
                    ret = new Boolean(true);
                    break;
                }
                else
                {
                    ret = new Boolean(false);
                    break;
                }
            default:
                Log.error("Impossible column number, " + col);
                break;
        }
        return ret;
    }

    @Override
    public Class getColumnClass(int col)
    {
        // The type is taken from row 0, so an empty table reports String.class for every column.
        Object val = getValueAt(0, col);
        if (val != null)
            return val.getClass();
        return String.class;
    }

    public List<XMLToken> getAllTokens()
    {
        return m_TokenList;
    }

    public void commitTokens(ArrayList<XMLToken> tokList)
    {
        if (tokList == null || tokList.isEmpty())
            return;
        // Removing first and then adding means committing [b,c] onto [a,b] gives [a,b,c] rather
        // than two b entries.
        m_CommittedTokens.removeAll(tokList); // each token committed once
        m_CommittedTokens.addAll(tokList);
    }

    public ArrayList<XMLToken> getCommittedTokens()
    {
        // A copy is returned, so callers cannot change the reserved set through it.
        return new ArrayList<>(m_CommittedTokens);
    }
    
    public void setSigKey(PublicKey key)
    {
        // A null key is ignored, so the previous key stays in use.
        if(key != null)
            m_SigKey = key;
    }

    public void uncommitTokens(ArrayList<XMLToken> tokList)
    {
        if (tokList == null || tokList.isEmpty())
            return;
        m_CommittedTokens.removeAll(tokList);
    }

    public synchronized ArrayList<XMLToken> getAvailableTokens(
        										int count, String issuer)
    {
        // Unlike getAvailableCount, this requires a real issuer; null, empty or "-none-" gives
        // null.
        if (count <= 0 || issuer == null || issuer.isEmpty() ||
        								issuer.equals("-none-"))
            return null;

        // Works on a copy without the committed tokens, so the model's own lists are left
        // unchanged here.
        ArrayList<XMLToken> availToks = new ArrayList<>(m_TokenList);
        availToks.removeAll(m_CommittedTokens);
        ArrayList<XMLToken> retToks = new ArrayList<>(count);
        int validCnt = 0;
        for (XMLToken tok: availToks)
        {
        	// Skip if not for same issuer
        	if(tok.getIssuer().equals(issuer) == false)
        		continue;
        	
        	// Skip if spent before or sig invalid
        	if (m_Plugin.getTokenCache().spentBefore(tok)== true || 
        		      tok.validateSig(m_SigKey) == false)
        		continue;
        		
        	retToks.add(tok);
        	if(++validCnt >= count)
        		break;
        }

        // All or nothing: asking for 3 when only 2 tokens qualify returns null rather than a
        // partial list.
        if (retToks.size() < count)
            return null;
        return retToks;
    }

    public synchronized void spendTokens(ArrayList<XMLToken> spentList)
    {
    	// With a list, only those tokens are removed from both lists.
    	if(spentList != null && spentList.isEmpty() == false)
    	{
    		 m_CommittedTokens.removeAll(spentList);
             m_TokenList.removeAll(spentList);
    	}
    	else
    	{
	        // With null or empty input, every committed token is treated as spent and the
	        // committed set starts over empty.
	        m_TokenList.removeAll(m_CommittedTokens);
	        m_CommittedTokens = Collections.synchronizedList(
	                                      new ArrayList<XMLToken>(m_TokenList.size()));
    	}
        fireTableDataChanged();
    }

    public boolean isAvailable(int row)
    {
        XMLToken tok = m_TokenList.get(row);
        // A row is unavailable if it is committed or the plugin's token cache reports it spent.
        if (m_CommittedTokens.contains(tok) == true ||
        	   m_Plugin.getTokenCache().spentBefore(tok) == true)
            return false;
        return true;
    }

    public void mergeTokens(List<XMLToken> tokenList)
    {
        // Null or empty input leaves the table unchanged instead of clearing it.
        if (tokenList == null || tokenList.isEmpty())
            return;

        m_TokenList.clear();
        m_TokenList.addAll(tokenList);
        // Drops commits for tokens no longer held, so the committed set stays a subset of the
        // token list.
        m_CommittedTokens.retainAll(m_TokenList); // commits of tokens gone
        fireTableDataChanged();
    }
    
    @Override
    protected void finalize() throws Throwable
	{
		// Empties both lists when the object is finalized, and super.finalize runs even if that
		// throws.
		try
		{
			// Clear both lists if required.
			if(m_TokenList != null)
			{
				if(m_TokenList.isEmpty() == false)
					m_TokenList.clear();
			}
			
			if(m_CommittedTokens != null)
			{
				if(m_CommittedTokens.isEmpty() == false)
					m_CommittedTokens.clear();
			}
		}
		finally
		{
			super.finalize();
		}
	} 
}
