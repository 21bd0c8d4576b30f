package com.welvorix.dpsiplib.service;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * Holds an account and its buddies, stored under an "Account" container.
 */
public class MyAccountConfig {
	public AccountConfig accountConfig = new AccountConfig();
	public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig>();
	    
	// Load account settings and buddies from the given container node.
	public void load(ContainerNode asset_cfg) {
	    // Any read error is swallowed; the fields are only replaced once everything has been read.
	    try {
	    	ContainerNode acfg = asset_cfg.readContainer("Account");
	    	AccountConfig acc_cfg = new AccountConfig();
	    	acc_cfg.readObject(acfg);
	    	
	        ContainerNode buds_node = acfg.readArray("buddies");
	        ArrayList<BuddyConfig> loaded = new ArrayList<BuddyConfig>();
	        while (buds_node.hasUnread()) {
	    		BuddyConfig budcfg = new BuddyConfig();
	    		budcfg.readObject(buds_node);
		        loaded.add(budcfg);
	        }
	        accountConfig = acc_cfg;
	        // Cleared first so a repeated load does not duplicate buddies.
	        buddies.clear();
	        buddies.addAll(loaded);
	    	
	    } catch (Exception e) {}
	}

	// Save account settings and buddies to the given container node.
	public void save(ContainerNode asset_cfg) {
	    try {
	    	ContainerNode acfg = asset_cfg.writeNewContainer("Account");
	    	accountConfig.writeObject(acfg);
	    	
	        ContainerNode buds_node = acfg.writeNewArray("buddies");
	    	// Buddies are written in list order, which load reads back.
	    	for (int i = 0; i < buddies.size(); ++i) {
	        	buddies.get(i).writeObject(buds_node);
	    	}
	    	
	    } catch (Exception e) {}
	}
}
