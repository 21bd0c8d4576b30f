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
	    // Any read error is swallowed, which can leave the fields partly loaded.
	    try {
	    	ContainerNode acfg = asset_cfg.readContainer("Account");
	    	accountConfig.readObject(acfg);
	    	
	        ContainerNode buds_node = acfg.readArray("buddies");
	        // Cleared first so a repeated load does not duplicate buddies.
	        buddies.clear();
	        while (buds_node.hasUnread()) {
	    		BuddyConfig budcfg = new BuddyConfig();
	    		budcfg.readObject(buds_node);
		        buddies.add(budcfg);
	        }
	    	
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
